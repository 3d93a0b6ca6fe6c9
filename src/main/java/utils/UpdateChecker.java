/*
 * Reads three remote config values and calls the listener with the configured URL when the
 * required flag is true and the configured current version differs from this package's
 * versionName. with and setListener form a builder. check runs synchronously on the values the
 * FirebaseRemoteConfig instance already holds and fetches nothing itself.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Asks remote config whether an update is required and, when it is and this build's version is
 * not the current one, hands the store address to the listener.
 */
public class UpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface UpdateListener {
        void onUpdateAvailable(String url);
    }

    private final Context context;
    private UpdateListener updateListener;

    private UpdateChecker(Context context) {
        this.context = context;
    }

    public static UpdateChecker with(Context context) {
        return new UpdateChecker(context);
    }

    public UpdateChecker setListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // A false flag ends the check here, so the version and the URL are read only when an
        // update is required.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion();
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);

            // Any difference fires, not only an older build: against "1.3", both "1.2" and "1.4"
            // call the listener. Without a listener, nothing happens.
            if (!AppUtils.isEqual(currentVersion, appVersion) && updateListener != null) {
                updateListener.onUpdateAvailable(updateUrl);
            }
        }
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("UpdateChecker", e.getMessage());
            // The empty version differs from any non-empty configured version, so a failed lookup
            // still lets the listener fire.
            return "";
        }
    }
}
