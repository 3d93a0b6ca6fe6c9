/*
 * Gson fills the login reply's eight keys into private fields with matching getters. There are no
 * setters, so the object is read-only after parsing.
 */
package com.fenmelix.ecampus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the "login" request: the signed-in user and the token sent with later requests.
 */
public class UserLogin {

    /**
     * An int, so a missing key gives 0 and cannot be told apart from a real 0.
     */
    @Expose
    @SerializedName("status")
    private int status;
    /**
     * The field is named authToken but is read from the JSON key token.
     */
    @Expose
    @SerializedName("token")
    private String authToken;
    /**
     * type and accountType are separate keys and separate fields. Nothing here merges them.
     */
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("accountType")
    private String accountType;
    @Expose
    @SerializedName("username")
    private String username;

    public int getStatus() {
        return status;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getUsername() {
        return username;
    }
}
