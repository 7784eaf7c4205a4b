/*
 * Stand-in for the commercial IAIK crypto provider, which no registry here serves. It has no
 * cipher code of its own: it names Bouncy Castle's implementations (bcprov-jdk18on) under
 * the names that Crypt asks for.
 */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The security provider named "IAIK".
 */
public class IAIK extends Provider {

  /** The package of Bouncy Castle's triple DES implementations. */
  private static final String DESEDE = "org.bouncycastle.jcajce.provider.symmetric.DESede$";

  /**
   * Creates the provider with password-based triple DES, triple DES and its key generator.
   */
  public IAIK() {
    super("IAIK", "1.0", "Triple DES ciphers of Bouncy Castle");
    put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", DESEDE + "PBEWithSHAAndDES3Key");
    put("Cipher.DESede", DESEDE + "ECB");
    put("KeyGenerator.DESede", DESEDE + "KeyGenerator3");
  }

  /**
   * Installs the provider, once.
   */
  public static synchronized void addAsJDK14Provider() {
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IAIK());
    }
  }
}
