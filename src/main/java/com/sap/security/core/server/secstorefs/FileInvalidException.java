/*
 * Reports a key file whose content cannot be accepted. The caller picks a message key from the
 * constants below and supplies one to three message arguments. The four constructors differ only
 * in how many arguments they take, and just the two-argument form with a trailing Throwable keeps
 * a root cause. Crypt's constructor catches this exception and still sets encryption as possible,
 * so an unreadable key file alone does not disable encryption.
 */
package com.sap.security.core.server.secstorefs;

public class FileInvalidException extends SecStoreFSException
{
  /**
   * Package-private message keys, so only classes in this package can select them.
   */
  static final String MARKER_MISSING         
                            = "security.class_secStoreFS_0003";
  static final String MARKER_BAD_VALUE       
                            = "security.class_secStoreFS_0051";
  static final String CHECK_RECORD_NOT_FOUND
                            = "security.class_secStoreFS_0031";
  static final String KEYFILE_NO_EOLN
                            = "security.class_secStoreFS_0018";
  static final String VERSION_MISSING
                            = "security.class_secStoreFS_0035";
  static final String VERSION_INCOMPATIBLE
                            = "security.class_secStoreFS_0036";
  static final String TYPE_INFO_MISSING
                            = "security.class_secStoreFS_0037";
  static final String NOT_A_STRING
                            = "security.class_secStoreFS_0038";
  static final String DELIMITER_1_MISSING
                            = "security.class_secStoreFS_0040";
  static final String DELIMITER_2_MISSING
                            = "security.class_secStoreFS_0041";
  static final String ILLEGAL_LENGTH
                            = "security.class_secStoreFS_0042";
  static final String DELIMITER_MISSING
                            = "security.class_secStoreFS_0043";
  static final String VERSION_INVALID
                            = "security.class_secStoreFS_0050";

    
  public FileInvalidException( String messageKey, Object arg0 )
  {
    super( messageKey, createObjectArray( arg0 ) );
  }
  
  public FileInvalidException( String messageKey, Object arg0, Object arg1 )
  {
    super( messageKey, createObjectArray( arg0, arg1 ) );
  }
  
  /**
   * Only constructor here that keeps the underlying exception; the cause follows both message
   * arguments.
   */
  public FileInvalidException( String messageKey, Object arg0, Object arg1, 
      Throwable rootCause )
  {
    super( messageKey, createObjectArray( arg0, arg1 ), rootCause );
  }
  
  public FileInvalidException( String messageKey, Object arg0, Object arg1, 
                               Object arg2 )
  {
    super( messageKey, createObjectArray( arg0, arg1, arg2 ) );
  }
}
