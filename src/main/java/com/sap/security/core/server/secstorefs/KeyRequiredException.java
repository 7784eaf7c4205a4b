package com.sap.security.core.server.secstorefs;

/**
* Exception thrown because the key is required but not set.
*/



public class KeyRequiredException extends SecStoreFSException {


    /**
    * The mask name inside the resource file for key required.
    */

    private static final String KEY_REQUIRED = "security.class_secStoreFS_0025";

    /**
    * The constructor.
    */

    public KeyRequiredException () {
      // The message takes no parameters.
      super (
        KEY_REQUIRED, createObjectArray ()
      );
    }
}
