/*
 * Gson fills this from the sent-box reply: one Response per thread, with a list of Receivers and
 * an Info, plus the total. The shape matches the inbox reply, except that a thread has many
 * receivers and Info carries no star status.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "get-sentbox/N/P": the threads the user started, newest first, and their total.
 */
public class MessageSent {

    @Expose
    @SerializedName("response")
    private List<Response> response;
    /**
     * Boxed, so a missing key leaves null. Unboxing it without a check throws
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
         * Seconds since the epoch, like the other message replies. Scale by 1000 for millisecond
         * APIs, e.g. 60 becomes 60000.
         */
        @Expose
        @SerializedName("updated_on")
        private long updatedOn;
        /**
         * A thread can have several receivers. The field is null if the key is missing.
         */
        @Expose
        @SerializedName("receivers")
        private List<Receiver> receivers;
        @Expose
        @SerializedName("info")
        private Info info;

        public int getThreadId() {
            return threadId;
        }

        public long getUpdatedOn() {
            return updatedOn;
        }

        public List<Receiver> getReceivers() {
            return receivers;
        }

        public Info getInfo() {
            return info;
        }
    }

    public static class Receiver {

        @Expose
        @SerializedName("full_name")
        private String fullName;
        /**
         * The field keeps the snake_case spelling of the JSON key, so its getter is
         * getProfile_image rather than getProfileImage as in the other sender classes.
         */
        @Expose
        @SerializedName("profile_image")
        private String profile_image;

        public String getFullName() {
            return fullName;
        }

        public String getProfile_image() {
            return profile_image;
        }
    }

    public static class Info {

        @Expose
        @SerializedName("subject")
        private String subject;
        /**
         * Same key as the inbox Info.attachment. A missing key parses as 0.
         */
        @Expose
        @SerializedName("attachment")
        private int attachment;

        public String getSubject() {
            return subject;
        }

        public int getAttachment() {
            return attachment;
        }
    }
}
