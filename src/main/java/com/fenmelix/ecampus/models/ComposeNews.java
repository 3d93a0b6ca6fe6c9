/*
 * Write-only request body: the composer fills it through setters and Gson serialises the four
 * keys. It has no getters.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the "post-news-feed" request: the text, the chosen moderator and the server names of
 * the uploaded images and documents.
 */
public class ComposeNews {

    @Expose
    @SerializedName("content")
    private String content;
    /**
     * A setter left uncalled leaves its key null, which Gson omits from the JSON unless
     * serializeNulls is turned on.
     */
    @Expose
    @SerializedName("moderatorId")
    private String moderatorId;
    /**
     * Expects server-given names, such as AttachModel.getFileName() of an image (status 1) upload,
     * not local paths.
     */
    @Expose
    @SerializedName("image")
    private List<String> image;
    @Expose
    @SerializedName("attachment")
    private List<String> attachment;

    public void setContent(String content) {
        this.content = content;
    }

    public void setModeratorId(String moderatorId) {
        this.moderatorId = moderatorId;
    }

    public void setImage(List<String> image) {
        this.image = image;
    }

    public void setAttachment(List<String> attachment) {
        this.attachment = attachment;
    }
}
