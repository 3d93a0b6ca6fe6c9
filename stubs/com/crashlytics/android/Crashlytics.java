// Stand-in for the crash-reporting kit: keeps the user identity and the keys the app sets, in
// memory; nothing is sent anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {

    private static final Map<String, String> VALUES = new HashMap<>();
    private static String userIdentifier;
    private static String userName;

    public Crashlytics() {
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setString(String key, String value) {
        VALUES.put(key, value);
    }
}
