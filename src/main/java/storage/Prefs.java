/*
 * Writes the user name and the account type into the private "ecampus_prefs" file of the app-wide
 * ECampusAppController instance, opening it on every call; apply() saves in the background, so
 * each setter returns before the value reaches disk.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmelix.ecampus.customs.ECampusAppController;

/**
 * Small app-wide values kept in preferences.
 */
public class Prefs {

    private static final String PREF_NAME = "ecampus_prefs";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_ACCOUNT_TYPE = "account_type";

    private static SharedPreferences preferences() {
        return ECampusAppController.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setUserName(String userName) {
        preferences().edit().putString(KEY_USER_NAME, userName).apply();
    }

    public static void setAccountType(String accountType) {
        preferences().edit().putString(KEY_ACCOUNT_TYPE, accountType).apply();
    }
}
