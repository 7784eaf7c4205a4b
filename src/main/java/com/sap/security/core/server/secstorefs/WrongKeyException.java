package com.sap.security.core.server.secstorefs;

/**
 * WrongKeyException is thrown if a wrong key is used.
 */
public class WrongKeyException extends SecStoreFSException {
    
    private final static String WRONG_KEY =    "security.class_secStoreFS_0030";
    
    /**
     * Constructor. Creates a new instance of a <code>com.sap.security.core.server.secstorefs.WrongKeyException</code> exception class.
     */
    public WrongKeyException() {
        // No message arguments are supplied, so the message for WRONG_KEY is used without
        // substitutions.
        super(WRONG_KEY, createObjectArray());
    }

    /**
     * Constructor
     * 
     * @param   cause  exception caught.
     */
    public WrongKeyException(Throwable cause) {
        // Keeps the underlying failure as the cause, while the message stays the same.
        super(WRONG_KEY, createObjectArray(), cause);
    }
}
