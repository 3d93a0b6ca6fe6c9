/*
 * Realm-stored lecture row that Gson builds from one element of a timetable entry's "lectures"
 * array, with SerializedName mapping the reply's camelCase keys onto snake_case fields. It carries
 * two link values: time_table_id, the local id of its TimeTablesRealm row, and
 * time_table_id_record_id, the server's record id that student rows use as their own link. The id
 * is not read from JSON; the importer assigns it as the table's current maximum plus one.
 */
package com.fenmelix.ecampus.models.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class LecturesRealm extends RealmObject {
    /**
     * Local primary key set by the importer before copyToRealm; with no SerializedName, Gson fills
     * it only from a JSON key named "id".
     */
    private long id;
    @Expose
    @SerializedName("room")
    private String room;
    @Expose
    @SerializedName("semester")
    private Integer semester;
    @Expose
    @SerializedName("subjectName")
    private String subject_name;
    @Expose
    @SerializedName("startTime")
    private Integer start_time;
    @Expose
    @SerializedName("endTime")
    private Integer end_time;
    @Expose
    @SerializedName("subjectCode")
    private String subject_code;
    @Expose
    @SerializedName("batch")
    private String batch;
    @Expose
    @SerializedName("section")
    private String section;
    @Expose
    @SerializedName("status")
    private Integer status;
    @Expose
    @SerializedName("branchCode")
    private String branch_code;
    /**
     * Server-side record id; the importer copies it into each of this lecture's StudentRealm rows
     * under "timeTableId".
     */
    @Expose
    @SerializedName("timeTableIdRecordId")
    private Integer time_table_id_record_id;
    @SerializedName("timeTableId")
    private long time_table_id;
    @SerializedName("server_data")
    private int server_data;

    @SerializedName("type")
    private int type;

    @SerializedName("present")
    private int present;

    /**
     * Injected by the importer from the logged-in session, not taken from the server reply.
     */
    @SerializedName("user_id")
    private int user_id;

    @SerializedName("facultyName")
    private String facultyName;


    /**
     * Gson calls this no-arg constructor, so these zeros hold whenever the JSON lacks the matching
     * keys; Realm also needs a public no-arg constructor.
     */
    public LecturesRealm(){
        server_data = 0;
        present = 0;
        type = 0;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public Integer getSemester() {
        return semester;
    }

    public void setSemester(Integer semester) {
        this.semester = semester;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }

    public Integer getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Integer end_time) {
        this.end_time = end_time;
    }

    public Integer getStart_time() {
        return start_time;
    }

    public void setStart_time(Integer start_time) {
        this.start_time = start_time;
    }

    public String getSubject_code() {
        return subject_code;
    }

    public void setSubject_code(String subject_code) {
        this.subject_code = subject_code;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBranch_code() {
        return branch_code;
    }

    public void setBranch_code(String branch_code) {
        this.branch_code = branch_code;
    }

    public Integer getTime_table_id_record_id() {
        return time_table_id_record_id;
    }

    public void setTime_table_id_record_id(Integer time_table_id_record_id) {
        this.time_table_id_record_id = time_table_id_record_id;
    }

    public long getTime_table_id() {
        return time_table_id;
    }

    public void setTime_table_id(long time_table_id) {
        this.time_table_id = time_table_id;
    }

    public int getServer_data() {
        return server_data;
    }

    public void setServer_data(int server_data) {
        this.server_data = server_data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getFacultyName() {
        return facultyName;
    }

    public void setFacultyName(String facultyName) {
        this.facultyName = facultyName;
    }

}
