/*
 * A Realm-stored record with a long key and one status int, read and written through plain getters
 * and setters, as Realm expects for managed model fields.
 */
package com.fenmelix.ecampus.models;

import io.realm.RealmObject;

/**
 * Locally stored flag record: update_status 0 nothing pending, 1 attendance waiting for upload,
 * 2 the week's lectures need fetching again. id is the key.
 */
public class UpdatedAnything extends RealmObject {

    private long id;
    private int update_status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUpdate_status() {
        return update_status;
    }

    public void setUpdate_status(int update_status) {
        this.update_status = update_status;
    }
}
