package com.sap.security.core.server.secstorefs;

import iaik.security.cipher.PBEKeyBMP;
import iaik.security.provider.IAIK;
import iaik.utils.Base64Exception;
import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Class used to encrypt and decrypt data with the password based key 
 * provided by a key handler.
 */
public class Crypt
{
  /**
   * The encrypt and decrypt methods and the constructor's probe must all use this same algorithm
   * name. Data encrypted under one name cannot be decrypted under another.
   */
  static private final String DESEDE_CBC_PAD_SHA 
                                         = "PbeWithSHAAnd3_KeyTripleDES_CBC";
  static private final String PROVIDER = "IAIK";
  
  static {
    // Registers the IAIK provider once, when the class loads. Every Cipher.getInstance and
    // KeyGenerator.getInstance call that names PROVIDER depends on this registration.
    IAIK.addAsJDK14Provider();
  }
  
  // key handler providing the effective key
  private KeyHandler kh;
  
  // certain parameters need to be used by various methods, so we keep
  // references to them
  // PBE spec
  private PBEParameterSpec pbeParamSpec;
  
  // Whether encryption is possible or not for a specific key handler
  private boolean possible;
  
  // if not possible, the exception is stored here
  private Throwable rootCause;
  

  /**
   * Delegates to KeyHandler's static setter. No field of Crypt changes.
   */
  static void setDefaultKeyFilename( String keyFilename )
    throws InvalidStateException
  {
    KeyHandler.setDefaultKeyFilename(keyFilename);
  }
  static void setDefaultKeyPhrase( String keyPhrase )
  {
    KeyHandler.setDefaultKeyPhrase( keyPhrase );
  }
  
  static void setSID( String SID )
  {
    KeyHandler.setSID( SID );
  }
  
  /**
   * Checks whether encryption works by initialising a cipher with a dummy
   * key phrase.
   */
  Crypt ()
  {
    // Created before the probe so kh is never null, even when the probe fails. The methods below
    // use kh without a null check.
    kh = new KeyHandler();
    try {
      // Get a Cipher instance
      Cipher cipher = Cipher.getInstance(DESEDE_CBC_PAD_SHA, PROVIDER);
      
      // Use an all-zero salt and the default iteration count
      byte[] salt = new byte[16];
      int count = 0;  // specify wrapper default
      pbeParamSpec = new PBEParameterSpec(salt, count);
      
      // Create a PBE secret key, with a dummy password
      KeyHandler localKh = new KeyHandler();
      // A separate handler takes the dummy phrase, so the probe never sets kh's session key.
      localKh.setKeyForSession("xxx");
      PBEKeyBMP key = localKh.getEffectiveKey();

      // Initialize PBE Cipher with key and parameters
      cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);

      // made it this far, so everything is ok
      possible = true;
      rootCause = null;
      
    } catch (NoSuchAlgorithmException ex) {
      // Provider, algorithm, padding, key and parameter failures make encryption impossible. The
      // cause is kept and passed on later as the root cause of NoEncryptionException or
      // NoKeyRequiredException.
      possible = false;
      rootCause = ex;
    } catch (NoSuchProviderException ex) {
      possible = false;
      rootCause = ex;
    } catch (NoSuchPaddingException ex) {
      possible = false;
      rootCause = ex;
    } catch (NoSIDException ex) {
      possible = false;
      rootCause = ex;
    } catch (InvalidKeyException ex) {
      possible = false;
      rootCause = ex;
    } catch (InvalidAlgorithmParameterException ex) {
      possible = false;
      rootCause = ex;
    } catch (SecurityException ex) {
      possible = false;
      rootCause = ex;
    } catch (FileInvalidException ex) {
      // key file problems do not make encryption impossible
      possible = true;
      rootCause = null;
    } catch (FileIOException ex) {
      possible = true;
      rootCause = null;
    } catch (FileMissingException ex) {
      possible = true;
      rootCause = null;
    } catch (InvalidStateException ex) {
      // Like the key file errors above, a state or hash error during the probe still counts as
      // encryption being possible.
      possible = true;
      rootCause = null;
    } catch (NoHashException ex) {
      possible = true;
      rootCause = null;
    }
  }

  /**
   * This method returns true if encryption is possible (assuming that
   * parameters like key file name and key phrase are valid), false 
   * otherwise.
   */
  boolean isEncryptionPossible()
  {
    // Set once in the constructor and never recomputed.
    return possible;
  }
  
  /**
   * Retrieves the root cause which prevents encryption.
   */
  Throwable getRootCause()
  {
    return rootCause;
  }
  
  /**
   * Returns whether a key phrase is required; this is the case whenever
   * encryption is possible.
   */
  boolean isKeyRequired()
  {
    // Every key file method below is guarded by this check and throws NoKeyRequiredException
    // carrying rootCause when it fails.
    return isEncryptionPossible();
  }
  
  /**
   * Passes the key file name on to the key handler.
   */
  void setKeyFilename( String keyFilename )
  {
    kh.setKeyFilename( keyFilename );
  }
    
  /**
   * Returns whether the user should be prompted for a key phrase, as
   * decided by the key handler.
   */
  boolean isKeyDialogRequiredForThisInstance()
  {
    return kh.isKeyDialogRequiredForThisInstance();
  }
  
  /**
   * This method sets the key phrase for the session.
   */
  void setKeyForSession( String keyPhrase )
    throws NoKeyRequiredException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException( rootCause );
    
    // Reached only when the constructor's probe succeeded or failed only on key file problems.
    kh.setKeyForSession( keyPhrase );
  }

  /**
   * Given a key phrase and a file format version, stores a new key in the
   * key file. If the key file already exists, the key in it is updated.
   */
  void setNewKeyInFile( String keyPhrase, String fileFormatVersion )
    throws NoKeyRequiredException, 
           InvalidStateException, 
           FileIOException, 
           NoHashException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException( rootCause );
 
    // check if key file exists, if not create it
    try {
      // Tries to create the key file first. An existing file leads to the update branch instead.
      kh.setNewKeyInFile( keyPhrase, fileFormatVersion );
    }
    catch (FileExistsException ex1)
    {
      // if key file already exists, just modify the key file
      try {
        kh.updateKeyInFile( keyPhrase, fileFormatVersion );
      }
      catch (FileMissingException ex2)
      {
        // Creating reported that the file exists, yet updating reported it missing. These two
        // answers contradict each other.
        throw new InvalidStateException( InvalidStateException.CONTRADICTIVE_EXCEPTIONS
                                       , ex2 );
      }
    }
  }
  
  
  /** 
   * Updates the key in the existing key file to the given key phrase.
   */
  void updateKeyInFile( String keyPhrase, String fileFormatVersion )
    throws NoKeyRequiredException,
           FileMissingException,
           FileIOException,
           InvalidStateException,
           NoHashException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException( rootCause );
    
    kh.updateKeyInFile( keyPhrase, fileFormatVersion );
  }
  
  /**
   * If a key file is present, it is deleted.  If no file is present, an 
   * exception is thrown.
   */
  void deleteKeyFile()
    throws NoKeyRequiredException, FileMissingException, FileIOException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException( rootCause );
    
    kh.deleteKeyFile();
  }

  /**
   * Creates a copy of the key file and returns the name of the copy.
   */
  String createKeyCopy()
      throws NoKeyRequiredException, FileIOException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException(rootCause);

    return kh.createKeyCopy();
  }
  
  /**
   * Deletes the given copy of the key file.
   */
  void deleteKeyCopy( String filename )
    throws NoKeyRequiredException, FileMissingException, FileIOException
  {
    // we should only be setting this, if a key is required
    if (!isKeyRequired())
      throw new NoKeyRequiredException( rootCause );
    
    kh.deleteKeyCopy( filename );
  }
  
  /**
   * This routine takes arbitrary cleartext and encrypts it with the 
   * effective key of the key handler.
   */
  byte[] encrypt( byte[] plaintext ) 
    throws NoEncryptionException, 
           FileMissingException,
           FileIOException,
           FileInvalidException,
           NoSIDException,
           InvalidStateException,
           NoHashException
  {
     // check if we are called under the right conditions
     if (!isEncryptionPossible())
       throw new NoEncryptionException( rootCause );
     
     // A new Cipher is built on every call, so no cipher state is shared between calls.
     try {
       // Get a Cipher instance
       Cipher cipher = Cipher.getInstance( 
                           DESEDE_CBC_PAD_SHA, PROVIDER );
       
       // Create a PBE secret key
       PBEKeyBMP key = kh.getEffectiveKey();
     
       // Initialize PBE Cipher with key and parameters
       cipher.init( Cipher.ENCRYPT_MODE, key, pbeParamSpec );
       
       // encrypt
       return cipher.doFinal( plaintext );
     } catch (NoSuchAlgorithmException ex) {
       // A missing provider, algorithm or padding is reported as NoEncryptionException. Key,
       // parameter and data errors become InvalidStateException with ENCRYPTION_ERROR.
       throw new NoEncryptionException( ex );
     } catch (NoSuchProviderException ex) {
       throw new NoEncryptionException( ex );
     } catch (NoSuchPaddingException ex) {
       throw new NoEncryptionException( ex );
     } catch (InvalidKeyException ex) {
       throw new InvalidStateException( InvalidStateException.ENCRYPTION_ERROR, ex );
     } catch (InvalidAlgorithmParameterException ex) {
       throw new InvalidStateException( InvalidStateException.ENCRYPTION_ERROR, ex );
     } catch (IllegalStateException ex) {
       throw new InvalidStateException( InvalidStateException.ENCRYPTION_ERROR, ex );
     } catch (IllegalBlockSizeException ex) {
       throw new InvalidStateException( InvalidStateException.ENCRYPTION_ERROR, ex );
     } catch (BadPaddingException ex) {
       throw new InvalidStateException( InvalidStateException.ENCRYPTION_ERROR, ex );
     }
  }

  /**
   * This routine takes ciphertext and decrypts it with the effective key
   * of the key handler.
   */
   byte[] decrypt( byte[] ciphertext ) 
     throws NoEncryptionException, 
            FileMissingException,
            FileIOException,
            FileInvalidException,
            NoSIDException,
            InvalidStateException,
            NoHashException
  {
     // check if we are called under the right conditions
     if (!isEncryptionPossible())
       throw new NoEncryptionException( rootCause );
     
     // Uses the same pbeParamSpec as encrypt. The salt and count must match those used for
     // encryption, or decryption fails.
     try {
       // Get a Cipher instance
       Cipher cipher = Cipher.getInstance( 
                           DESEDE_CBC_PAD_SHA, PROVIDER );
       
       // Create a PBE secret key
       PBEKeyBMP key = kh.getEffectiveKey();
     
       // Initialise PBE Cipher with key and parameters
       cipher.init( Cipher.DECRYPT_MODE, key, pbeParamSpec);
       
       // decrypt
       return cipher.doFinal( ciphertext );
     } catch (NoSuchAlgorithmException ex) {
       throw new NoEncryptionException( ex );
     } catch (NoSuchProviderException ex) {
       throw new NoEncryptionException( ex );
     } catch (NoSuchPaddingException ex) {
       throw new NoEncryptionException( ex );
     } catch (InvalidKeyException ex) {
       // A wrong key phrase or corrupted ciphertext usually ends here, as BadPaddingException from
       // doFinal.
       throw new InvalidStateException( InvalidStateException.DECRYPTION_ERROR, ex );
     } catch (InvalidAlgorithmParameterException ex) {
       throw new InvalidStateException( InvalidStateException.DECRYPTION_ERROR, ex );
     } catch (IllegalStateException ex) {
       throw new InvalidStateException( InvalidStateException.DECRYPTION_ERROR, ex );
     } catch (IllegalBlockSizeException ex) {
       throw new InvalidStateException( InvalidStateException.DECRYPTION_ERROR, ex );
     } catch (BadPaddingException ex) {
       throw new InvalidStateException( InvalidStateException.DECRYPTION_ERROR, ex );
     }
  }

  /*
   * Generates a Triple-DES symmetric key.  Returns an empty array if the
   * algorithm is not available.
   */
  byte[] generateKey() throws SecStoreFSException {
    // The empty array is the result when DESede is unavailable. The byte array methods below treat
    // an empty key as base-64 only.
    KeyGenerator myKeyGenerator = null;
    byte[] keyInByteArray = new byte[0];
    try {
      myKeyGenerator = KeyGenerator.getInstance("DESede", PROVIDER);
      keyInByteArray = myKeyGenerator.generateKey().getEncoded();
    } catch (NoSuchProviderException e) { 
    	 // Unlike a missing algorithm, a missing provider is an error, not an empty key.
    	 throw new SecStoreFSException(e);
    } catch (NoSuchAlgorithmException e) {return keyInByteArray;}

    return keyInByteArray;
  }
  
  /*
   * Encrypts an arbitrary length byte array.
   * 
   * @param byteArrayToEncrypt Cleartext to encrypt with the symmetric key.
   * @param keyInBytes A Triple-DES key as returned by generateKey().  If it
   * is empty, the cleartext is only base-64 encoded.
   * @return byte[] that is a base-64 encoded ciphertext.
   */
  byte[] encryptByteArray(byte[] byteArrayToEncrypt, byte[] keyInBytes) 
    throws SecStoreFSException {
    
  	 // A null key throws NullPointerException here. An empty key skips encryption entirely.
  	 if (keyInBytes.length == 0){
			// no key: base-64 encode only
  		try{
  		ByteArrayOutputStream baos = new ByteArrayOutputStream();
  		Base64OutputStream base64os= new Base64OutputStream(baos);
  		base64os.write(byteArrayToEncrypt); 
  		// The stream is closed before baos is read, so the encoder's buffered tail reaches baos.
  		base64os.flush();
			base64os.close();
			byte[] cipherText = baos.toByteArray();
			baos.close();
  		return (cipherText);
  		
  		}catch(IOException e){throw new SecStoreFSException(e);}
    }

    Cipher cipher = null;
    

    try {

      SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
      // DESedeKeySpec needs at least 24 key bytes, else InvalidKeyException, and uses only the
      // first 24.
      DESedeKeySpec desEdeKeySpec = new DESedeKeySpec(keyInBytes);
      SecretKey key = skf.generateSecret(desEdeKeySpec);
      // ECB uses no IV, so decryptByteArray needs nothing but the key. It must use this same
      // transformation.
      cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding", PROVIDER);
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // PKCS5 padding pads to a multiple of 8 bytes. For example, 10 bytes of input become 16, and
      // 16 become 24.
      byte[] cipherText = cipher.doFinal(byteArrayToEncrypt);
      
      // Both branches return base-64 text. For example, 16 cipher bytes encode to 24 characters.
      return(Util.Base64Encode(cipherText));
    } catch (NoSuchPaddingException e){
    	throw new SecStoreFSException(e);
    } catch (NoSuchAlgorithmException e){
  	  throw new SecStoreFSException(e);
    } catch (InvalidKeyException e){
    	throw new SecStoreFSException(e);
    } catch (BadPaddingException e){
    	throw new SecStoreFSException(e);
    } catch (IllegalBlockSizeException e){
    	throw new SecStoreFSException(e);
    } catch (NoSuchProviderException e){
      throw new SecStoreFSException(e);
    } catch (InvalidKeySpecException e){
	  throw new SecStoreFSException(e);
    }

  }
  
  /*
   * Decrypts an arbitrary length byte array.
   * 
   * @param byteArrayToDecrypt Base-64 encoded ciphertext to be decrypted using
   * the symmetric key.
   * @param keyInBytes A Triple-DES key as returned by generateKey().  If it
   * is empty, the data is only base-64 decoded.
   * @return byte[] Unencrypted cleartext.
   */
  byte[] decryptByteArray(byte[] byteArrayToDecrypt, byte[] keyInBytes) 
    throws SecStoreFSException {
    
    // Mirrors the empty-key branch of encryptByteArray. A null key throws NullPointerException.
    if (keyInBytes.length == 0){
    	// no key: base-64 decode only
    try{
      ByteArrayInputStream bais = new ByteArrayInputStream(byteArrayToDecrypt);
  		Base64InputStream base64is= new Base64InputStream(bais);
  		byte[] data = new byte[1024];
  		int read;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads 1024-byte chunks until read returns -1. The total size is not limited.
			while ((read = base64is.read(data)) > 0) {
				baos.write(data, 0, read);
			}
  		base64is.close();

  		baos.close();
			return(baos.toByteArray());
  		}catch(IOException e){throw new SecStoreFSException(e);}	
    }

    Cipher cipher = null;
    
    try {
         	// Reverses the final base-64 step of encryptByteArray. Malformed input raises
         	// Base64Exception.
         	byteArrayToDecrypt = Util.Base64Decode(byteArrayToDecrypt); // base64 decode any encoded entry
           SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
           DESedeKeySpec desEdeKeySpec = new DESedeKeySpec(keyInBytes);
           SecretKey key = skf.generateSecret(desEdeKeySpec);        
           cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding", PROVIDER);
           cipher.init(Cipher.DECRYPT_MODE, key);

           // A decoded length that is not a multiple of 8 raises IllegalBlockSizeException. A
           // wrong key usually raises BadPaddingException.
           byte[] plainText = cipher.doFinal(byteArrayToDecrypt);
           
           return(plainText);
    } catch (NoSuchPaddingException e){
      	throw new SecStoreFSException(e);
    } catch (NoSuchAlgorithmException e){
       throw new SecStoreFSException(e);
    } catch (InvalidKeyException e){
      	throw new SecStoreFSException(e);
    } catch (BadPaddingException e){
    	throw new SecStoreFSException(e); 
    } catch (IllegalBlockSizeException e){
      	throw new SecStoreFSException(e);  		
    } catch (NoSuchProviderException e){
        throw new SecStoreFSException(e);      
    } catch (InvalidKeySpecException e){
      throw new SecStoreFSException(e);
	} catch (Base64Exception e){
		throw new SecStoreFSException(e);
	}
  }
}
