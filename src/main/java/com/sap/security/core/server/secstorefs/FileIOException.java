/*
 * Reports a file I/O failure for a named file, either under a fixed message key with the
 * underlying cause, or under a caller-chosen message key without a cause.
 */
package com.sap.security.core.server.secstorefs;

public class FileIOException extends SecStoreFSException
{
  private static final String IO_ERROR
                            = "security.class_secStoreFS_0007";
  
  /**
   * Public so callers can pass it as the message key of the two-string constructor.
   */
  public static final String DELETE_ERROR  
                            = "security.class_secStoreFS_0012";
    
  public FileIOException( String filename, Throwable rootCause )
  {
    super( IO_ERROR, createObjectArray( filename ), rootCause );
  }
  
  
  /**
   * A null second argument would not compile without a cast, because it fits both this constructor
   * and the cause-taking one.
   */
  public FileIOException( String messageKey, String filename )
  {
    super( messageKey, createObjectArray( filename ));
  }
}
