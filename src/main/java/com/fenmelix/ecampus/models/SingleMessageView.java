/*
 * Gson maps the thread reply: the thread subject plus a list of Response messages, each with its
 * sender details, a list of Attachment and a list of Receiver. The same Response class also parses
 * a message on its own, so a send reply has the same shape as a thread entry. There are no
 * setters; everything comes from parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of "get-single-message": the thread's subject and its messages, oldest first. A message
 * (Response) is also what "send-message" answers with; it and its parts travel in Intents and
 * Bundles, so they are Serializable. Times are seconds since the epoch.
 */
public class SingleMessageView {

    /**
     * The field carries an m prefix, so its getter reads getmSubject.
     */
    @Expose
    @SerializedName("subject")
    private String mSubject;
    /**
     * Oldest first, so the latest message is the last element. The field is null when the key is
     * missing.
     */
    @Expose
    @SerializedName("response")
    private List<Response> response;

    public String getmSubject() {
        return mSubject;
    }

    public List<Response> getResponse() {
        return response;
    }

    /**
     * Serializable so a message, with its attachments and receivers, can go into an Intent or
     * Bundle. Attachment and Receiver implement it for the same reason, since every object in the
     * graph must.
     */
    public static class Response implements Serializable {

        @Expose
        @SerializedName("msg_id")
        private int msgId;
        @Expose
        @SerializedName("thread_id")
        private int threadId;
        @Expose
        @SerializedName("subject")
        private String subject;
        @Expose
        @SerializedName("body")
        private String body;
        /**
         * Seconds since the epoch. Scale by 1000 for Date, e.g. 86400 becomes 86400000.
         */
        @Expose
        @SerializedName("created_on")
        private long createdOn;
        /**
         * An int, so a missing key parses as 0.
         */
        @Expose
        @SerializedName("sender_id")
        private int senderId;
        @Expose
        @SerializedName("full_name")
        private String fullName;
        @Expose
        @SerializedName("email")
        private String email;
        @Expose
        @SerializedName("profile_image")
        private String profileImage;
        /**
         * Every file of the message, each an Attachment holding only an id and a stored name.
         */
        @Expose
        @SerializedName("attachment")
        private List<Attachment> attachment;
        /**
         * Everyone the message went to, each Receiver with its own id, name, email and image.
         */
        @Expose
        @SerializedName("receivers")
        private List<Receiver> receivers;

        public int getMsgId() {
            return msgId;
        }

        public int getThreadId() {
            return threadId;
        }

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }

        public long getCreatedOn() {
            return createdOn;
        }

        public int getSenderId() {
            return senderId;
        }

        public String getFullName() {
            return fullName;
        }

        public String getEmail() {
            return email;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public List<Attachment> getAttachment() {
            return attachment;
        }

        public List<Receiver> getReceivers() {
            return receivers;
        }
    }

    /**
     * A file of a message; attachment is its name under storage/attachment/ of the public root.
     */
    public static class Attachment implements Serializable {

        @Expose
        @SerializedName("attach_id")
        private int attachId;
        /**
         * A value of report.pdf, for example, is found at storage/attachment/report.pdf under the
         * public root.
         */
        @Expose
        @SerializedName("attachment")
        private String attachment;

        public int getAttachId() {
            return attachId;
        }

        public String getAttachment() {
            return attachment;
        }
    }

    /**
     * Unlike the inbox and sent receiver classes, this one also carries the id and email.
     */
    public static class Receiver implements Serializable {

        /**
         * An int, so a missing key parses as 0.
         */
        @Expose
        @SerializedName("id")
        private int id;
        @Expose
        @SerializedName("full_name")
        private String fullName;
        @Expose
        @SerializedName("email")
        private String email;
        @Expose
        @SerializedName("profile_image")
        private String profileImage;

        public int getId() {
            return id;
        }

        public String getFullName() {
            return fullName;
        }

        public String getEmail() {
            return email;
        }

        public String getProfileImage() {
            return profileImage;
        }
    }
}
