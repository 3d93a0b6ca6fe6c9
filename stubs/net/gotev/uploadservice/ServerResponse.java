// Stand-in for the upload service library: the server's reply to an upload, its HTTP status
// and its body.
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
