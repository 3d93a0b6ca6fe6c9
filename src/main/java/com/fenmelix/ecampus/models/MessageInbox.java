/*
 * Gson fills this from the inbox reply: one Response per thread, each holding one Sender and one
 * Info, plus the overall total. There are no setters, so all values come from parsing. total is an
 * Integer, so a missing key stays null rather than 0, while the int and long fields of the nested
 * classes default to 0.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "get-inbox/N/P": the user's received threads, newest first, and their total. Times are
 * seconds since the epoch.
 */
public class MessageInbox {

    @Expose
    @SerializedName("response")
    private List<Response> response;
    /**
     * Boxed, so it is null when the key is missing. Unboxing it into an int without a check throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("total")
    private Integer total;

    public List<Response> getResponse() {
        return response;
    }

    public Integer getTotal() {
        return total;
    }

    public static class Response {

        @Expose
        @SerializedName("thread_id")
        private int threadId;
        /**
         * Seconds, not milliseconds. Multiply by 1000 before handing it to java.util.Date, e.g.
         * 1000000000 becomes 1000000000000 ms.
         */
        @Expose
        @SerializedName("updated_on")
        private long updatedOn;
        /**
         * Despite the plural key, this is a single Sender object, unlike the sent and starred
         * replies, which carry lists.
         */
        @Expose
        @SerializedName("senders")
        private Sender senders;
        @Expose
        @SerializedName("info")
        private Info info;

        public int getThreadId() {
            return threadId;
        }

        public long getUpdatedOn() {
            return updatedOn;
        }

        public Sender getSenders() {
            return senders;
        }

        public Info getInfo() {
            return info;
        }
    }

    public static class Sender {

        @Expose
        @SerializedName("full_name")
        private String fullName;
        @Expose
        @SerializedName("profile_image")
        private String profileImage;

        public String getFullName() {
            return fullName;
        }

        public String getProfileImage() {
            return profileImage;
        }
    }

    public static class Info {

        @Expose
        @SerializedName("subject")
        private String subject;
        /**
         * 1 when the thread has an attachment.
         */
        @Expose
        @SerializedName("attachment")
        private int attachment;
        /**
         * 1 when the thread is starred.
         */
        @Expose
        @SerializedName("star_status")
        private int starStatus;

        public String getSubject() {
            return subject;
        }

        public int getAttachment() {
            return attachment;
        }

        public int getStarStatus() {
            return starStatus;
        }
    }
}
