/*
 * Signals that a file already exists; Crypt.setNewKeyInFile catches it and falls back to updating
 * the existing key file.
 */
package com.sap.security.core.server.secstorefs;

public class FileExistsException extends SecStoreFSException
{
  private static final String FILE_EXISTS
                            = "security.class_secStoreFS_0005";
    
  public FileExistsException( String filename )
  {
    super( FILE_EXISTS, createObjectArray( filename ) );
  }
  
  
}
