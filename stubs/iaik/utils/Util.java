/*
 * Stand-in for the Util class of the commercial IAIK toolkit, which no registry here serves:
 * the Base64 calls only, handed to java.util.Base64.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class Util {

  /**
   * Encodes data as Base64.
   * @param data The data.
   * @return The Base64 characters as bytes.
   */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /**
   * Decodes Base64; line breaks are skipped.
   * @param data The Base64 characters as bytes.
   * @return The decoded data.
   * @exception Base64Exception If the data is not Base64.
   */
  public static byte[] Base64Decode(byte[] data) throws Base64Exception {
    ByteArrayOutputStream characters = new ByteArrayOutputStream(data.length);
    for (byte b : data) {
      if (b != '\r' && b != '\n') characters.write(b);
    }
    try {
      return Base64.getDecoder().decode(characters.toByteArray());
    } catch (IllegalArgumentException ex) {
      throw new Base64Exception(ex.getMessage());
    }
  }
}
