package com.fenmelix.ecampus.models;

import com.fenmelix.ecampus.models.realm.StudentRealm;

/**
 * One student of a lecture's list from "get-lecture-students-list". It is a StudentRealm (same
 * keys: studentId, firstName, lastName, enrollNo, image, status), so the attendance screen adds
 * the parsed rows to its student list as they are.
 */
public class Attendance extends StudentRealm {
}
