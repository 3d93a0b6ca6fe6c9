/*
 * Gson maps the reply JSON onto this class through the SerializedName keys. The Expose marks
 * matter when the Gson instance is built to require them. There are no setters, so values come
 * only from parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "get-lecture-students-list": the lecture's students with their stored status and the
 * lecture's branch, section and subject.
 */
public class Attendances {

    /**
     * Null when the key is missing from the reply, so callers that iterate it must check first.
     */
    @Expose
    @SerializedName("response")
    private List<Attendance> response;
    @Expose
    @SerializedName("lectureInfo")
    private LectureInfo lectureInfo;

    public List<Attendance> getResponse() {
        return response;
    }

    public LectureInfo getLectureInfo() {
        return lectureInfo;
    }

    /**
     * Branch, section and subject code are kept as the strings sent. Nothing here trims or checks
     * them.
     */
    public static class LectureInfo {

        @Expose
        @SerializedName("branchCode")
        private String branchCode;
        @Expose
        @SerializedName("section")
        private String section;
        @Expose
        @SerializedName("subjectCode")
        private String subjectCode;

        public String getBranchCode() {
            return branchCode;
        }

        public String getSection() {
            return section;
        }

        public String getSubjectCode() {
            return subjectCode;
        }
    }
}
