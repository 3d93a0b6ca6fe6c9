/*
 * Gson maps the weekly lectures reply onto a list of Response days, each holding its date and a
 * list of Lecture entries. Lecture numbers are boxed Integers, so absent keys stay null instead of
 * 0. Only getters exist, so values come from parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "faculty-weekly-lectures" read as a model: days with their lectures. Keys as in
 * TimeTablesRealm and LecturesRealm.
 */
public class UpdateLecture {

    @Expose
    @SerializedName("response")
    private List<Response> response;

    public List<Response> getResponse() {
        return response;
    }

    public static class Response {

        @Expose
        @SerializedName("lectureDate")
        private long lectureDate;
        @Expose
        @SerializedName("lectures")
        private List<Lecture> lectures;

        public List<Lecture> getLectures() {
            return lectures;
        }
    }

    /**
     * Holds a lecture's room, subject, times, section and branch as sent. Nothing here checks that
     * endTime follows startTime.
     */
    public static class Lecture {

        @Expose
        @SerializedName("room")
        private String room;
        /**
         * Boxed: a missing key gives null, so unboxing it into an int throws NullPointerException.
         */
        @Expose
        @SerializedName("semester")
        private Integer semester;
        @Expose
        @SerializedName("subjectName")
        private String subjectName;
        @Expose
        @SerializedName("startTime")
        private Integer startTime;
        @Expose
        @SerializedName("endTime")
        private Integer endTime;
        @Expose
        @SerializedName("subjectCode")
        private String subjectCode;
        @Expose
        @SerializedName("section")
        private String section;
        /**
         * Boxed like the other numbers, so callers must check for null before comparing it with an
         * int.
         */
        @Expose
        @SerializedName("status")
        private Integer status;
        @Expose
        @SerializedName("branchCode")
        private String branchCode;
        @Expose
        @SerializedName("timeTableIdRecordId")
        private Integer timeTableIdRecordId;

        public String getRoom() {
            return room;
        }

        public Integer getSemester() {
            return semester;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public Integer getStartTime() {
            return startTime;
        }

        public Integer getEndTime() {
            return endTime;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public String getSection() {
            return section;
        }

        public Integer getStatus() {
            return status;
        }

        public String getBranchCode() {
            return branchCode;
        }

        public Integer getTimeTableIdRecordId() {
            return timeTableIdRecordId;
        }
    }
}
