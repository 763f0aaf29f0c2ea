/*
 * Decompresses a whole gzip byte array in memory: GZIPInputStream reads it in 4096-byte chunks,
 * which are gathered into a new array.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Inflates the gzip body of an application/gzipped reply for HttpClient.decompressBody.
 */
final class GzipInflater
{
  static byte[] inflate(byte[] data) throws IOException
  {
    // The constructor reads the gzip header at once, so bytes that are not gzip fail here with an
    // IOException.
    GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int count;
    while ((count = input.read(chunk)) > 0)
      output.write(chunk, 0, count);
    input.close();
    return output.toByteArray();
  }
}
