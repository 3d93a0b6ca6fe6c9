/*
 * Part of the stand-in for the campus API server (runs and tests): reads one part of a
 * multipart/form-data body.
 */
package api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Multipart {

    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private Multipart() {
    }

    /** The part named name, or null when the body is not multipart or holds no such part. */
    static Part find(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the boundary line's CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                if (headers.contains("name=\"" + name + "\"")) {
                    int fileAt = headers.indexOf("filename=\"");
                    String filename = fileAt < 0 ? "" : headers.substring(fileAt + 10, headers.indexOf('"', fileAt + 10));
                    return new Part(filename, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                }
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
