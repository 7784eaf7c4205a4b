package com.sap.security.core.server.secstorefs;

/**
* Exception thrown when no encryption is found on the server.
*/


public class NoEncryptionException extends SecStoreFSException {


  /**
  * The mask name inside the resource file for no encryption found.
  */

  private static final String CRYPTO_NOT_FOUND = "security.class_secStoreFS_0014";


  /**
  * The constructor.
  * @param exception Root cause.
  */

  public NoEncryptionException (Throwable exception) {
    // Keeps the root cause. The message itself has no parameters.
    super (
      CRYPTO_NOT_FOUND, createObjectArray (),
      exception
    );
  }
}
