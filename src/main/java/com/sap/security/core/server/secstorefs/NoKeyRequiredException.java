package com.sap.security.core.server.secstorefs;

/**
* Exception thrown because the key cannot be maintained.
*/


public class NoKeyRequiredException extends SecStoreFSException {


  /**
  * The mask name inside the resource file for key must not be maintained.
  */

  private static final String KEY_NOT_MAINTAINABLE = "security.class_secStoreFS_0021";


  /**
  * The constructor.
  * @param exception Root cause.
  */

  public NoKeyRequiredException (Throwable exception) {
    // Keeps the root cause. The message itself has no parameters.
    super (
      KEY_NOT_MAINTAINABLE, createObjectArray (),
      exception
    );
  }
}
