/*
 * Gson maps the feed reply onto nested classes: NewsFeeds holds one Response, which holds the
 * page's list of Datum and the overall count. Each Datum carries its author, time, text and lists
 * of File (images and documents) and Comment. Here response is an object rather than a list. Only
 * File has setters, so the other classes are filled solely by parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of "get-feeds": one page of feeds (newest first) and the total count. Datum, File and
 * Comment travel in Intents, so they are Serializable. Times are seconds since the epoch.
 */
public class NewsFeeds {

    /**
     * An object, not an array: the list sits one level down, so callers go through
     * getResponse().getData().
     */
    @Expose
    @SerializedName("response")
    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {

        @Expose
        @SerializedName("data")
        private List<Datum> data;
        /**
         * Counts all feeds, not just this page, e.g. with 20 rows loaded and count 45, 25 remain
         * on the server.
         */
        @Expose
        @SerializedName("count")
        private int count;

        public List<Datum> getData() {
            return data;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Serializable lets a whole feed go into an Intent extra. Every object it holds must also be
     * Serializable, which is why File and Comment implement it. Gson fills the lists with
     * ArrayList, which is serializable too.
     */
    public static class Datum implements Serializable {

        @Expose
        @SerializedName("id")
        private int id;
        @Expose
        @SerializedName("firstName")
        private String firstName;
        @Expose
        @SerializedName("lastName")
        private String lastName;
        @Expose
        @SerializedName("profileImage")
        private String profileImage;
        /**
         * Seconds since the epoch, e.g. 1500000000 becomes 1500000000000 for a millisecond Date.
         */
        @Expose
        @SerializedName("time")
        private long time;
        @Expose
        @SerializedName("content")
        private String content;
        /**
         * Both images and files use File. Which list an entry sits in, not a field of File, tells
         * an image from a document.
         */
        @Expose
        @SerializedName("images")
        private List<File> images;
        @Expose
        @SerializedName("files")
        private List<File> files;
        /**
         * Comments arrive inside each feed. The field is null when the key is missing.
         */
        @Expose
        @SerializedName("comments")
        private List<Comment> comments;

        public int getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public long getTime() {
            return time;
        }

        public String getContent() {
            return content;
        }

        public List<File> getImages() {
            return images;
        }

        public List<File> getFiles() {
            return files;
        }

        public List<Comment> getComments() {
            return comments;
        }
    }

    /**
     * An image or document of a feed; path is relative to the public file root.
     */
    public static class File implements Serializable {

        @Expose
        @SerializedName("feedId")
        private int feedId;
        /**
         * Must be joined with the public root before use; this class never does that itself.
         */
        @Expose
        @SerializedName("path")
        private String path;
        @Expose
        @SerializedName("filename")
        private String filename;
        @Expose
        @SerializedName("originalName")
        private String originalName;

        public int getFeedId() {
            return feedId;
        }

        /**
         * File is the only nested class here with setters, so its fields can also be set after
         * parsing or filled by hand.
         */
        public void setFeedId(int feedId) {
            this.feedId = feedId;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getOriginalName() {
            return originalName;
        }

        public void setOriginalName(String originalName) {
            this.originalName = originalName;
        }
    }

    /**
     * Serializable so comments travel with their Datum in an Intent. It carries its own author
     * name and image fields rather than a reference to a user object.
     */
    public static class Comment implements Serializable {

        @Expose
        @SerializedName("comment")
        private String comment;
        @Expose
        @SerializedName("firstName")
        private String firstName;
        @Expose
        @SerializedName("lastName")
        private String lastName;
        @Expose
        @SerializedName("profileImage")
        private String profileImage;
        /**
         * Seconds since the epoch, like Datum.time.
         */
        @Expose
        @SerializedName("time")
        private long time;

        public String getComment() {
            return comment;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public long getTime() {
            return time;
        }
    }
}
