// Stand-in for the upload service library: holds the namespace the app sets at start.
package net.gotev.uploadservice;

public final class UploadService {

    public static String NAMESPACE = "net.gotev";

    private UploadService() {
    }
}
