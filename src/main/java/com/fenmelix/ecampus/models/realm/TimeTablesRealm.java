/*
 * Realm-stored row for one timetable entry, built by Gson from an element of the reply's
 * "response" array, with user_id and current_week injected by the importer. The id is assigned
 * locally as the table maximum plus one, and lecture rows point back to it through their
 * time_table_id.
 */
package com.fenmelix.ecampus.models.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class TimeTablesRealm extends RealmObject {

    private long id;
    /**
     * The importer reads the row back by user_id and this value to learn its assigned id.
     */
    @SerializedName("lectureDate")
    private long lecture_date;

    @SerializedName("user_id")
    private int user_id;

    @SerializedName("current_week")
    private int current_week;

    @SerializedName("submitted")
    private int submitted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLecture_date() {
        return lecture_date;
    }

    public void setLecture_date(long lecture_date) {
        this.lecture_date = lecture_date;
    }

    public int getCurrent_week() {
        return current_week;
    }

    public void setCurrent_week(int current_week) {
        this.current_week = current_week;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getSubmitted() {
        return submitted;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

}
