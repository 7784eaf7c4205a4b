package com.sap.security.core.server.secstorefs;

import com.sap.localization.ResourceAccessor;

/**
 * This class is used to create a resource accessor for the SecStore resource file.  It is used by the package classes such as the SecStoreFSException.
 */


class ResAcc extends ResourceAccessor {


  /**
   * The bundle name must match the resource file that holds the security.class_secStoreFS_ message
   * tokens.
   */
  private static final String BUNDLE_NAME
    = "com.sap.security.core.server.secstorefs.SecStoreFSResources";

  
  private static ResourceAccessor resAccessor = null;
  
  /**
   * Creates an instance. For internal use only.
   */
  ResAcc () {
    super (BUNDLE_NAME);
  }

  /**
   * Gets the resource accessor. For internal use only.
   * @return The resource accessor.
   */
  
  static synchronized ResourceAccessor getResourceAccessor() {
  
    // Lazily creates one shared accessor. The synchronized method keeps concurrent first callers
    // from creating two.
    if (resAccessor == null) {
      resAccessor = new ResAcc ();
    }
    
    return resAccessor;
  }
}
