/*
 * Sets up process-wide services when the app process starts: Realm storage, the session manager,
 * the attendance upload job creator, the upload service namespace, Crashlytics and Firebase Remote
 * Config. onCreate stores the instance and the session in static fields that other classes read
 * through getInstance and getUserSession, so both return null until onCreate has run. The Volley
 * request queue is created on first use and reused afterwards.
 */
package com.fenmelix.ecampus.customs;

import android.app.Application;
import android.os.Environment;

import com.fenmelix.ecampus.services.AttendanceUploadCreate;
import com.evernote.android.job.JobManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import androidx.appcompat.app.AppCompatDelegate;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.HashMap;

import net.gotev.uploadservice.UploadService;

import utils.SessionManager;
import utils.Logger;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;

import app.network.ApiClient;

public class ECampusAppController extends Application {


    private FirebaseRemoteConfig remoteConfig;
    /**
     * Runs once when the class loads, before onCreate, so AppCompat views can use vector drawables
     * from resources.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static SessionManager userSession;
    private static ECampusAppController instance;

    private RequestQueue requestQueue;

    /**
     * Creates ECampus_Files directly under the external storage root if it does not exist yet;
     * mkdir creates only that last path segment.
     */
    public static void createAppFolder() {

        File campusFolder = new File(Environment.getExternalStorageDirectory().getPath(), "ECampus_Files");
        if (!campusFolder.exists()) {
            campusFolder.mkdir();
        }
    }

    /**
     * Defaults are registered before the fetch, so getters return them until fetched values are
     * activated.
     */
    private void fetchRemoteConfig(){

        HashMap<String, Object> cacheDefaults = new HashMap<>();
        cacheDefaults.put("force_update_required", false);
        cacheDefaults.put("force_update_current_version", "1.0");
        cacheDefaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.fenmelix.ecampus");

        remoteConfig.setDefaults(cacheDefaults);
        // Cached values younger than 3600 seconds are reused; developer mode would shorten this to
        // 100 seconds, but onCreate turns developer mode off.
        long cacheExpiration = 3600L;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 100;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values become visible to getters only after activation.
                    remoteConfig.activateFetched();
                } else {
                    Logger.log("response: ", task.getException().toString());
                }
            }
        });
    }

    public static SessionManager getUserSession() {
        return userSession;
    }

    public static synchronized ECampusAppController getInstance() {
        return instance;
    }

    /**
     * The first call creates the queue and later calls return the same one.
     */
    public RequestQueue getRequestQueue() {

        if (requestQueue == null) {

            requestQueue = Volley.newRequestQueue(this);
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored first, so getInstance already works for anything called later in
        // onCreate.
        instance = this;

        // Calling Init Realm Database
        Realm.init(this);

        // The session must exist before the Crashlytics calls below read the user from it.
        userSession = new SessionManager(this);
        JobManager.create(this).addJobCreator(new AttendanceUploadCreate());

        // Namespace used by the upload service
        UploadService.NAMESPACE = "com.fenmelix.ecampus";
        // When the schema changes, the local database is deleted rather than migrated, so its
        // stored data is lost.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .name("ecampus.realm")
                .schemaVersion(0L)
                .build();

        Realm.setDefaultConfiguration(config);

        Fabric.with(instance, new Crashlytics());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);

        // Attaches values from the current session and the API root to crash reports.
        Crashlytics.setUserIdentifier(getUserSession().getUser().getUserName());
        Crashlytics.setUserName(getUserSession().getUser().getToken());
        Crashlytics.setString("k_url", ApiClient.getApiRoot());


        fetchRemoteConfig();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
