/*
 * Stand-in for the Base64InputStream of the commercial IAIK toolkit, which no registry here
 * serves.
 */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data decoded from the Base64 characters of the stream below.
 */
public class Base64InputStream extends FilterInputStream {

  /** The decoded data, once the stream below was read. */
  private InputStream decoded;

  /**
   * Creates the stream.
   * @param in The stream of Base64 characters.
   */
  public Base64InputStream(InputStream in) {
    super(in);
  }

  /**
   * Decodes the whole stream below on the first read.
   * @return The decoded data.
   * @exception Base64Exception If the data is not Base64.
   * @exception IOException If the stream below fails.
   */
  private InputStream decoded() throws IOException {
    if (decoded == null) {
      decoded = new ByteArrayInputStream(Util.Base64Decode(in.readAllBytes()));
    }
    return decoded;
  }

  public int read() throws IOException {
    return decoded().read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return decoded().read(b, off, len);
  }
}
