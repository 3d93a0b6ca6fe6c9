/*
 * Plain mutable holder for one uploaded attachment, filled through setters and read back through
 * getters. It has no constructor arguments, so every field starts at 0 or null until set.
 */
package com.fenmelix.ecampus.models;

/**
 * A file uploaded for a feed being composed: its index in its list, status 1 for an image or 2
 * for a document, and the name the server gave it.
 */
public class AttachModel {

    private int id;
    private int status;
    private String fileName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
