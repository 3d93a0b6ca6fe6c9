// Stand-in for the push identity SDK: there is no push service. The token is a random UUID made
// once and kept on the device, in a file of the app's temporary folder (java.io.tmpdir, the app's
// cache folder on Android), since getInstance takes no context.
package com.google.firebase.iid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        File file = new File(System.getProperty("java.io.tmpdir"), "instance-id");
        String kept = null;
        try {
            if (file.exists()) kept = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (kept == null || kept.isEmpty()) {
                kept = UUID.randomUUID().toString();
                Files.write(file.toPath(), kept.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            if (kept == null) kept = UUID.randomUUID().toString();
        }
        token = kept;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Always a UUID, never null, and no refresh ever changes it; the real getToken returns null
     * while no token is ready.
     */
    public String getToken() {
        return token;
    }
}
