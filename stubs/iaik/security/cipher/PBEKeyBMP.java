/*
 * Stand-in for the PBEKeyBMP class of the commercial IAIK toolkit, which no registry here
 * serves: the password key that Crypt hands to the cipher PbeWithSHAAnd3_KeyTripleDES_CBC.
 */
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.interfaces.PBEKey;

/**
 * A password key whose encoded form is the password as PKCS#12 wants it: UTF-16BE,
 * ended by two zero bytes.
 */
public class PBEKeyBMP implements PBEKey {

  /** The password. */
  private final String password;

  /**
   * Creates the key.
   * @param password The password.
   */
  public PBEKeyBMP(String password) {
    this.password = password;
  }

  /**
   * @return The password.
   */
  public char[] getPassword() {
    return password.toCharArray();
  }

  /**
   * @return null: the salt comes with the cipher's parameters.
   */
  public byte[] getSalt() {
    return null;
  }

  /**
   * @return 0: the iteration count comes with the cipher's parameters.
   */
  public int getIterationCount() {
    return 0;
  }

  /**
   * @return The algorithm name, "PBE".
   */
  public String getAlgorithm() {
    return "PBE";
  }

  /**
   * @return The format name, "RAW".
   */
  public String getFormat() {
    return "RAW";
  }

  /**
   * @return The password in UTF-16BE, ended by two zero bytes.
   */
  public byte[] getEncoded() {
    byte[] bmp = password.getBytes(StandardCharsets.UTF_16BE);
    return Arrays.copyOf(bmp, bmp.length + 2);
  }
}
