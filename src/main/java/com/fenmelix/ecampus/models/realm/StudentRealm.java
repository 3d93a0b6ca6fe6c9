/*
 * Realm-stored student row that Gson builds from one element of a lecture's "students" array. The
 * id is local, set by the importer as the table maximum plus one. time_table_id links the row to
 * its lecture through the lecture's server-side timeTableIdRecordId, not through the lecture's
 * local id.
 */
package com.fenmelix.ecampus.models.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class StudentRealm extends RealmObject {

    @Expose
    private long id;
    @Expose
    @SerializedName("firstName")
    private String firstname;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("lastName")
    private String last_name;
    @Expose
    @SerializedName("enrollNo")
    private String enroll_no;
    @Expose
    @SerializedName("status")
    private Integer status;
    /**
     * Has no SerializedName, so Gson fills it only from a key named "isSelected"; otherwise it
     * stays false.
     */
    @Expose
    private boolean isSelected;
    /**
     * Holds LecturesRealm.time_table_id_record_id, which the importer injects; it stays 0 when the
     * lecture lacks that value.
     */
    @Expose
    @SerializedName("timeTableId")
    private long time_table_id;
    @Expose
    @SerializedName("studentId")
    private Integer student_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEnroll_no() {
        return enroll_no;
    }

    public void setEnroll_no(String enroll_no) {
        this.enroll_no = enroll_no;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getTime_table_id() {
        return time_table_id;
    }

    public void setTime_table_id(long time_table_id) {
        this.time_table_id = time_table_id;
    }

    public Integer getStudent_id() {
        return student_id;
    }

    public void setStudent_id(Integer student_id) {
        this.student_id = student_id;
    }
}
