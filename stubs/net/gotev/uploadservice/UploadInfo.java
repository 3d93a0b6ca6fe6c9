// Stand-in for the upload service library: what the receiver is told about an upload.
package net.gotev.uploadservice;

public class UploadInfo {

    UploadInfo() {
    }
}
