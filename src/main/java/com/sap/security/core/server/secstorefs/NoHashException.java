package com.sap.security.core.server.secstorefs;

/**
* Is thrown when the hash was not found.
*/


public class NoHashException extends SecStoreFSException {


  /**
  * The mask name inside the resource file for no SHA hash found .
  */

  private static final String HASH_NOT_FOUND = "security.class_secStoreFS_0020";


  /**
  * The constructor with the root cause.
  * @param exception Root cause.
  */

  public NoHashException (Throwable exception) {
    // Thrown by KeyHandler.xor when no SHA MessageDigest is available. Wraps the
    // NoSuchAlgorithmException.
    super (
      HASH_NOT_FOUND, createObjectArray (),
      exception
    );
  }

}
