/*
 * Only the nested AttendanceModel has fields. SetAttendance itself holds nothing and serves as a
 * namespace, so the surrounding data array is not built here.
 */
package com.fenmelix.ecampus.models;

import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body parts of "set-student-attendance-multi": {"data": [AttendanceModel, ...]}.
 */
public class SetAttendance {

    /**
     * One lecture's attendance: its server time table id and its students with their status
     * (1 present, 2 absent).
     */
    public static class AttendanceModel {

        /**
         * Sent as a JSON string, so a numeric id must be converted to a String before it is set.
         */
        @Expose
        @SerializedName("timeTableId")
        private String timeTableId;
        /**
         * The setter keeps the caller's list by reference, so status changes made to its students
         * before serialisation are included in the body.
         */
        @Expose
        @SerializedName("attendanceList")
        private List<StudentRealm> attendanceList;

        public void setTimeTableId(String timeTableId) {
            this.timeTableId = timeTableId;
        }

        public void setAttendanceList(List<StudentRealm> attendanceList) {
            this.attendanceList = attendanceList;
        }
    }
}
