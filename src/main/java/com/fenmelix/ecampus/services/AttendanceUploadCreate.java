/*
 * Job factory for the android-job library: given a tag, it returns a new UploadAttendanceJob for
 * TAG and null for any other tag.
 */
package com.fenmelix.ecampus.services;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import app.notify.UploadAttendanceJob;

/**
 * Makes the attendance upload job for its tag.
 */
public class AttendanceUploadCreate implements JobCreator {

    public static final String TAG = "AttendanceTAG";

    @Override
    public Job create(String tag) {
        if (TAG.equals(tag)) {
            return new UploadAttendanceJob();
        }
        // Returning null lets other registered creators handle the tag.
        return null;
    }
}
