/*
 * Gson fills this from the starred reply. Unlike the inbox and sent replies, subject and
 * attachment sit directly on each Response instead of in a nested Info, and senders is a list.
 * There are no setters, so all values come from parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "get-starred-messages/N/P": the user's starred threads, newest first, and their total.
 */
public class MessageStarred {

    @Expose
    @SerializedName("response")
    private List<Response> response;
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
         * Seconds since the epoch. Multiply by 1000 for Date, e.g. 60 becomes 60000 ms.
         */
        @Expose
        @SerializedName("updated_on")
        private long updatedOn;
        @Expose
        @SerializedName("subject")
        private String subject;
        /**
         * An int flag, so a missing key parses as 0.
         */
        @Expose
        @SerializedName("attachment")
        private int attachment;
        /**
         * A list here, whereas the inbox Response holds a single Sender under the same key.
         */
        @Expose
        @SerializedName("senders")
        private List<Sender> senders;

        public int getThreadId() {
            return threadId;
        }

        public long getUpdatedOn() {
            return updatedOn;
        }

        public String getSubject() {
            return subject;
        }

        public int getAttachment() {
            return attachment;
        }

        public List<Sender> getSenders() {
            return senders;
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
}
