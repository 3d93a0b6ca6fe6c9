/*
 * Stores the signed-in user as eight separate keys in the private "ecampus_session" file and
 * rebuilds a UserDetails from them on demand. saveUserDetails and getUser must agree on every key
 * and on its kind, string or int, and logout empties the file. UserDetails is immutable, and its
 * constructor turns null strings into "", so its getters never return null.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's details in preferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "ecampus_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_NAME = "name";
    private static final String KEY_ACCOUNT_TYPE = "account_type";
    private static final String KEY_USER_NAME = "user_name";

    /**
     * Managers built for the same app share the values stored under this file name.
     */
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveUserDetails(UserDetails userDetails) {
        // One editor applies all eight keys together. apply() writes to disk in the background,
        // but a getUser that follows in the same process already sees the new values.
        preferences.edit()
                .putString(KEY_TOKEN, userDetails.getToken())
                .putString(KEY_TYPE, userDetails.getType())
                .putInt(KEY_ID, userDetails.getId())
                .putInt(KEY_STATUS, userDetails.getStatus())
                .putString(KEY_IMAGE, userDetails.getImage())
                .putString(KEY_NAME, userDetails.getName())
                .putString(KEY_ACCOUNT_TYPE, userDetails.getAccountType())
                .putString(KEY_USER_NAME, userDetails.getUserName())
                .apply();
    }

    /**
     * The saved user, or an empty one ("" and 0) before sign-in; never null.
     */
    public UserDetails getUser() {
        // Each default equals what the constructor makes of null, so a missing key and a stored
        // empty string read back the same; id and status read 0 when absent.
        return new UserDetails(
                preferences.getString(KEY_TOKEN, ""),
                preferences.getString(KEY_TYPE, ""),
                preferences.getInt(KEY_ID, 0),
                preferences.getInt(KEY_STATUS, 0),
                preferences.getString(KEY_IMAGE, ""),
                preferences.getString(KEY_NAME, ""),
                preferences.getString(KEY_ACCOUNT_TYPE, ""),
                preferences.getString(KEY_USER_NAME, ""));
    }

    /**
     * Signs out: the saved user is removed.
     */
    public void logout() {
        // clear() removes every key in the file, so afterwards getUser returns the empty user.
        preferences.edit().clear().apply();
    }

    /**
     * Immutable record built from the login reply in AppTest.signIn and from stored keys in
     * getUser.
     */
    public static class UserDetails {

        private final String token;
        private final String type;
        private final int id;
        private final int status;
        private final String image;
        private final String name;
        private final String accountType;
        private final String userName;

        public UserDetails(String token, String type, int id, int status, String image, String name,
                           String accountType, String userName) {
            // Turning null into "" here means a saved value reloads unchanged and the getters
            // never hand out null.
            this.token = token == null ? "" : token;
            this.type = type == null ? "" : type;
            this.id = id;
            this.status = status;
            this.image = image == null ? "" : image;
            this.name = name == null ? "" : name;
            this.accountType = accountType == null ? "" : accountType;
            this.userName = userName == null ? "" : userName;
        }

        public String getToken() {
            return token;
        }

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public int getStatus() {
            return status;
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

        public String getUserName() {
            return userName;
        }
    }
}
