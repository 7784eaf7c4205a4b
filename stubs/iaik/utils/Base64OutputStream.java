/*
 * Stand-in for the Base64OutputStream of the commercial IAIK toolkit, which no registry here
 * serves.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes what is written as Base64; the encoding, padding included, is written out on
 * flush() and close().
 */
public class Base64OutputStream extends FilterOutputStream {

  /** The bytes written since the last flush. */
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

  /**
   * Creates the stream.
   * @param out The stream that receives the Base64 characters.
   */
  public Base64OutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) {
    pending.write(b);
  }

  public void write(byte[] b, int off, int len) {
    pending.write(b, off, len);
  }

  /**
   * Writes the encoding of the bytes written so far and flushes the stream below.
   * @exception IOException If the stream below fails.
   */
  public void flush() throws IOException {
    if (pending.size() > 0) {
      out.write(Util.Base64Encode(pending.toByteArray()));
      pending.reset();
    }
    out.flush();
  }
}
