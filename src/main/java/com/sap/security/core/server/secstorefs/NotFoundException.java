package com.sap.security.core.server.secstorefs;

/**
* if an object is not found an exception is thrown.
*/


public class NotFoundException extends SecStoreFSException {


  /**
  * The mask name inside the resource file - not found.
  */

  private static final String NOT_FOUND = "security.class_secStoreFS_0009";


  /**
  * The constructor.
  * @param key The ID of the object.
  */

  public NotFoundException (String key) {
    // The key is the only message parameter.
    super (
      NOT_FOUND, createObjectArray (key)
    );
  }

}
