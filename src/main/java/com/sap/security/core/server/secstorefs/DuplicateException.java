/*
 * Signals a duplicate entry, passing the offending key as the single argument of a fixed message
 * key.
 */
package com.sap.security.core.server.secstorefs;

public class DuplicateException extends SecStoreFSException
{
  private static final String DUPLICATE_KEY
                            = "security.class_secStoreFS_0004";
    
  public DuplicateException( String key )
  {
    super( DUPLICATE_KEY, createObjectArray( key ) );
  }
  
  
}
