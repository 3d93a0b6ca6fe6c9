// Stand-in for the upload service library: the receiver of upload results. Registered
// receivers are kept in a static list (each at most once); every upload result is delivered
// to each of them on the main thread.
package net.gotev.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadServiceBroadcastReceiver {

    private static final List<Registration> REGISTERED = new ArrayList<>();

    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
    }

    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
    }

    public void register(Context context) {
        synchronized (REGISTERED) {
            for (Registration registration : REGISTERED) {
                if (registration.receiver == this) {
                    return;
                }
            }
            REGISTERED.add(new Registration(this, context));
        }
    }

    public void unregister(Context context) {
        synchronized (REGISTERED) {
            for (int i = 0; i < REGISTERED.size(); i++) {
                if (REGISTERED.get(i).receiver == this) {
                    REGISTERED.remove(i);
                    return;
                }
            }
        }
    }

    /** Runs on the main thread: tells every registered receiver how an upload ended. */
    static void deliver(UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        List<Registration> registrations;
        synchronized (REGISTERED) {
            registrations = new ArrayList<>(REGISTERED);
        }
        for (Registration registration : registrations) {
            if (exception == null) {
                registration.receiver.onCompleted(registration.context, uploadInfo, serverResponse);
            } else {
                registration.receiver.onError(registration.context, uploadInfo, serverResponse, exception);
            }
        }
    }

    private static class Registration {
        final UploadServiceBroadcastReceiver receiver;
        final Context context;

        Registration(UploadServiceBroadcastReceiver receiver, Context context) {
            this.receiver = receiver;
            this.context = context;
        }
    }
}
