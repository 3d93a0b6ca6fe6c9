package com.fenmelix.ecampus.customs;

import android.app.Application;
import android.os.Environment;

import com.fenmelix.ecampus.services.AttendanceUploadCreate;
import com.evernote.android.job.h_2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import d.e_2;

import io.realm.q_2;

import java.io.File;
import java.util.HashMap;

import net.gotev.uploadservice.UploadService;

import q2.UserSession;
import q2.Logger;

import t0.n_2;

import u0.k_2;

import a5.c_2;

import u2.a_2;

public class ECampusAppController extends Application {


    private FirebaseRemoteConfig remoteConfig;
    static
    {
        e_2.B(true);
    }

    private static UserSession userSession;
    private static ECampusAppController instance;

    private n_2 database;

    public static void createAppFolder() {

        File campusFolder = new File(Environment.getExternalStorageDirectory().getPath(), "ECampus_Files");
        if (!campusFolder.exists()) {
            campusFolder.mkdir();
        }
    }

    private void fetchRemoteConfig(){

        HashMap<String, Object> cacheDefaults = new HashMap<>();
        cacheDefaults.put("force_update_required", false);
        cacheDefaults.put("force_update_current_version", "1.0");
        cacheDefaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.fenmelix.ecampus");

        remoteConfig.setDefaults(cacheDefaults);
        long cacheExpiration = 3600L;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 100;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                } else {
                    Logger.log("response: ", task.getException().toString());
                }
            }
        });
    }

    public static UserSession getUserSession() {
        return userSession;
    }

    public static synchronized ECampusAppController getInstance() {
        return instance;
    }

    public n_2 getDatabase() {

        if (database == null) {

            database = k_2.a(this);
        }

        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Calling Init Realm Database
        io.realm.n_2.L(this);

        userSession = new UserSession(this);
        h_2.h(this).a(new AttendanceUploadCreate());

        // Namespace used by the upload service
        UploadService.l = "com.fenmelix.ecampus";
        q_2 config = new q_2.a_2()
                .b()
                .d("ecampus.realm")
                .e(0L)
                .a();

        io.realm.n_2.O(config);

        c_2.x(instance, new a_2());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);

        a_2.x(getUserSession().getSession().getDatabase());
        a_2.y(getUserSession().getSession().getToken());
        a_2.w("k_url", "https://portal.example/api-ecampus/api/");


        fetchRemoteConfig();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
