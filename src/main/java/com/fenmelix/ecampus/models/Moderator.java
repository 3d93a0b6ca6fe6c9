/*
 * Gson fills the moderator list from the reply. The composer then keeps its own selection state in
 * the nested selected flag of those same objects.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of "get-feed-moderators".
 */
public class Moderator {

    @Expose
    @SerializedName("response")
    private List<Response> response;

    public List<Response> getResponse() {
        return response;
    }

    public static class Response {

        /**
         * The JSON key is userId, but the field and getter spell it userid. It is an Integer, so a
         * missing key gives null.
         */
        @Expose
        @SerializedName("userId")
        private Integer userid;
        @Expose
        @SerializedName("moderatorName")
        private String moderatorName;
        /**
         * Not sent by the server; the composer marks the chosen moderator.
         */
        private boolean selected;

        public Integer getUserid() {
            return userid;
        }

        public String getModeratorName() {
            return moderatorName;
        }

        /**
         * Named getSelected, not isSelected. The field lacks Expose, so a Gson built to require
         * Expose never reads or writes it, and it starts false after parsing.
         */
        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
