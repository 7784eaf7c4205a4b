/*
 * Reports an internal state or processing error. It uses a message key from the constants below,
 * zero to two message arguments and an optional root cause. Crypt maps cipher failures in encrypt
 * and decrypt to ENCRYPTION_ERROR or DECRYPTION_ERROR with the cipher exception as cause. Crypt
 * uses CONTRADICTIVE_EXCEPTIONS when the key handler first reports the key file as existing and
 * then as missing on update. Crypt's constructor treats this exception as leaving encryption
 * possible.
 */
package com.sap.security.core.server.secstorefs;

public class InvalidStateException extends SecStoreFSException
{
  /**
   * Package-private message keys; each constructor takes one of them as its first parameter.
   */
  static final String FILE_ALREADY_OPEN
                            = "security.class_secStoreFS_0001";
  static final String FILE_NOT_OPEN
                            = "security.class_secStoreFS_0002";
  static final String BASE64_ENCODE
                            = "security.class_secStoreFS_0008";
  static final String BASE64_DECODE
                            = "security.class_secStoreFS_0010";
  static final String BASE64_INVALID_DATA  
                            = "security.class_secStoreFS_0011";
  static final String STORE_NOT_OPEN 
                            = "security.class_secStoreFS_0015";
  static final String INVALID_CONVERSION_TO_UTF8
                            = "security.class_secStoreFS_0016";
  static final String INVALID_CONVERSION_FROM_UTF8 
                            = "security.class_secStoreFS_0017";
  static final String CONTRADICTIVE_EXCEPTIONS
                            = "security.class_secStoreFS_0022";
  static final String ALREADY_ENCRYPTED
                            = "security.class_secStoreFS_0023";
  static final String NOT_ENCRYPTED_YET
                            = "security.class_secStoreFS_0024";
  static final String NO_ENCRYPTION
                            = "security.class_secStoreFS_0026";
  static final String ENCRYPTION_ERROR
                            = "security.class_secStoreFS_0027";
  static final String DECRYPTION_ERROR
                            = "security.class_secStoreFS_0028";
  static final String SHOULD_NOT_BE_RESERVED
                            = "security.class_secStoreFS_0029";
  static final String NOT_FOUND_UNEXPECTED
                            = "security.class_secStoreFS_0032";
  static final String DUPLICATE_CHECK_RECORD
                            = "security.class_secStoreFS_0033";
  static final String DUPLICATE_VERSION_RECORD
                            = "security.class_secStoreFS_0034";
  static final String SHOULD_BE_A_STRING 
                            = "security.class_secStoreFS_0039";
  static final String DUPLICATE_DATAFILENAME     
                            = "security.class_secStoreFS_0044";
  static final String DUPLICATE_KEYFILENAME    
                            = "security.class_secStoreFS_0045";
  static final String NULL_DATAFILENAME       
                            = "security.class_secStoreFS_0046";
  static final String EMPTY_DATAFILENAME      
                            = "security.class_secStoreFS_0047";
  static final String NULL_KEYFILENAME          
                            = "security.class_secStoreFS_0048";
  static final String EMPTY_KEYFILENAME         
                            = "security.class_secStoreFS_0049";

  
  /**
   * Builds the argument list from no values, for messages that need no arguments.
   */
  public InvalidStateException( String messageKey )
  {
    super( messageKey, createObjectArray() );
  }
  
  /**
   * Crypt uses this form for ENCRYPTION_ERROR, DECRYPTION_ERROR and CONTRADICTIVE_EXCEPTIONS,
   * where the cause carries the real failure.
   */
  public InvalidStateException( String messageKey, Throwable rootCause )
  {
    super( messageKey, createObjectArray(), rootCause );
  }
  
  /**
   * Java picks the most specific overload, so a Throwable given here as the second argument goes
   * to the cause-taking constructor instead of this one.
   */
  public InvalidStateException( String messageKey, Object arg0 )
  {
    super( messageKey, createObjectArray( arg0 ) );
  }
  
  public InvalidStateException( String messageKey, Object arg0, Object arg1 )
  {
    super( messageKey, createObjectArray( arg0, arg1 ) );
  }
  
  /**
   * Needed for a single message argument plus a cause; with a Throwable third argument, Java
   * chooses this constructor over the two-argument Object form.
   */
  public InvalidStateException( String messageKey, Object arg0, 
      Throwable rootCause )
  {
    super( messageKey, createObjectArray( arg0 ), rootCause );
  }
}
