/*
 * Copies an input stream into a file in chunks, borrowing one buffer from the shared array pool
 * and returning it when done. The result is true only when every chunk was written and the file
 * stream closed without an IOException.
 */
package app.loader;

import android.util.Log;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the data from an {@link java.io.InputStream} to a {@link java.io.File} on disk.
 */
public class StreamEncoder implements Encoder<InputStream> {
  private static final String Tag = "StreamEncoder";
  private final ArrayPool byteArrayPool;

  public StreamEncoder(ArrayPool byteArrayPool) {
    this.byteArrayPool = byteArrayPool;
  }

  // Copies the stream into the file through a pooled buffer.
  @Override
  public boolean encode(InputStream data, File file, Options options) {
    // The buffer comes from the pool rather than being allocated, so the finally block must put it
    // back on every path.
    byte[] buffer = byteArrayPool.get(ArrayPool.STANDARD_BUFFER_SIZE_BYTES, byte[].class);
    boolean success = false;
    OutputStream os = null;
    try {
      os = new FileOutputStream(file);
      int read;
      // read returns -1 only at end of stream, and each write uses just the count read, because
      // the last chunk usually fills only part of the buffer.
      while ((read = data.read(buffer)) != -1) {
        os.write(buffer, 0, read);
      }
      // Closing inside the try means an IOException from the final close still leaves success
      // false.
      os.close();
      success = true;
    } catch (IOException e) {
      if (Log.isLoggable(Tag, Log.DEBUG)) {
        Log.d(Tag, "Failed to encode data onto the OutputStream", e);
      }
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          // Ignored.
        }
      }
      byteArrayPool.put(buffer);
    }
    return success;
  }
}
