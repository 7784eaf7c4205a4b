/*
 * Signals that an expected file is absent, with the file name as the sole message argument.
 */
package com.sap.security.core.server.secstorefs;

public class FileMissingException extends SecStoreFSException
{
  private static final String FILE_MISSING
                            = "security.class_secStoreFS_0006";
    
  public FileMissingException( String filename )
  {
    super( FILE_MISSING, createObjectArray( filename ) );
  }
}
