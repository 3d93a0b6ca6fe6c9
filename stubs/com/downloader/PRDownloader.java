// Stand-in for a file-download library: starting it keeps the application context and the
// configuration it is given.
package com.downloader;

import android.content.Context;

public final class PRDownloader {

    private static Context appContext;
    private static PRDownloaderConfig config;

    private PRDownloader() {
    }

    public static synchronized void initialize(Context context, PRDownloaderConfig downloaderConfig) {
        appContext = context.getApplicationContext();
        config = downloaderConfig;
    }
}
