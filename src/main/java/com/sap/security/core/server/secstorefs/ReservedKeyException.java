package com.sap.security.core.server.secstorefs;

/**
* Exception thrown when a reserved key is used.
*/



public class ReservedKeyException extends SecStoreFSException {

    /**
    * The mask name inside the resource file - reserved key.
    */
    
    private final static String RESERVED_KEY = "security.class_secStoreFS_0013";

    /**
    * The constructor.
    * @param key The key.
    */
    
    public ReservedKeyException (String key) {
      // The reserved key is the only message parameter.
      super (
        RESERVED_KEY, createObjectArray (key)
      );
    }

}
