// Stand-in for the crash-reporting SDK: starting it keeps the application context and the
// kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            // Each call replaces the instance; real Fabric keeps the first one.
            singleton = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
            return singleton;
        }
    }
}
