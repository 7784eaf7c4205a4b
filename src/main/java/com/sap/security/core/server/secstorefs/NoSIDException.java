package com.sap.security.core.server.secstorefs;

/**
* Exception thrown when the system ID was not found.
*/


public class NoSIDException extends SecStoreFSException {


  /**
  * The mask name inside the resource file - no system ID set.
  */

  private static final String NO_SID = "security.class_secStoreFS_0019";

  /**
  * The constructor.
  */

  public NoSIDException () {
    // Thrown when neither setSID nor the SAPSYSTEMNAME property supplies a system ID.
    super (
      NO_SID, createObjectArray ()
    );
  }
}
