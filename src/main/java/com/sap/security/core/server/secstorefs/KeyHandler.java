package com.sap.security.core.server.secstorefs;

import com.sap.tc.logging.Location;

import iaik.security.cipher.PBEKeyBMP;
import iaik.security.provider.IAIK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

/**
* This class handles the key by computing a resulting key by using XOR.
*/


class KeyHandler {

    /**
    * This contains the name of the system property that may contain the
    * path and filename of the key file.
    * This may be helpful when the application uses different key files depending
    * on the system name or on other aspects.
    */
    

    private final static String PROP_FILENAME = "SAPKEYFILE";
    
    
    /**
    * This contains the name of the system property that may contain the
    * default directory for the key file. The file name will then be the name of
    * the directory with appended default key file name (see DEFAULT_FILENAME).
    * So the key file is e. g. directory/SecStore.key.
    */
    

    private final static String PROP_DEFAULT_DIR = "DIR_GLOBAL";
    
    
    /**
    * This contains the default name of the key file.
    */
    

    private final static String DEFAULT_FILENAME = "SecStore.key";
    
    
    /**
    * This contains the length of the mask used for generating the 
    * effective key. The value must be equal or bigger than the length of 
    * the hash computed.
    */
    

    private final static int HASH_LENGTH = 20;
    
    
    /**
    * This contains the length of the buffer used while copying the files.
    */
    

    private final static int BUFFER_SIZE = 100;
    
    
    
    /**
    * The first part of the filename of a created copy of the key file.
    */
    

    private final static String BACKUP_PREFIX = "Copy";
    
    
    /**
    * The second part of the filename of a created copy of the key file.
    */
    

    private final static String BACKUP_SUFFIX = ".bak";
    
    
    /**
    * This contains the delimiter: |. 
    */
    

    private final static char DELIMITER = '|';
    
    
    /**
    * This contains the delimiter |.
    */
    

    private final static byte BYTE_DELIMITER = '|';
    
    
    /**
    * This contains the name of the default key file. 
    * If it was not set by the setDefaultKeyFilename it will remain null.
    */
    

    private static String defaultKeyFilename = null;
    
    
    /**
    * This contains the key to use initialized with the default. This is not
    * the effective key (PBEKeyBMP). The instances of this class cannot differ
    * in the default key phrase. So this is the initialization of the class here.
    */
    

    private static String defaultKeyPhrase = null;
    
    
    /**
    * This contains the system ID of the SAP system the security store file
    * system is running in.
    */
    

    private static String SID = null;
    
    private static Location loc = Location.getLocation (KeyHandler.class);
    private final static String METHOD_GETFILENAME = "getFilename ()";
    private final static String METHOD_SETKEYFILENAME = "setKeyFilename (String)";

    static {
        // Registers the IAIK provider once per class load, before any instance can build a
        // PBEKeyBMP or call MessageDigest.
        IAIK.addAsJDK14Provider ();
    }
    
    
    /**
    * This method sets the default name of the file that contains the encrypted key.
    * Setting it again is only allowed with the same name.
    * @param keyFilename key file name.
    * @exception InvalidStateException Already a different key file name set.
    */

    static void setDefaultKeyFilename (String keyFilename) throws InvalidStateException {

        // A repeated call with the same name is accepted. A different name after the first is
        // rejected, so every instance created later resolves the same default file. Passing null
        // while a name is set throws, because equals on null is false.
        if (defaultKeyFilename!=null && !defaultKeyFilename.equals (keyFilename) )
          throw new InvalidStateException (
            InvalidStateException.DUPLICATE_KEYFILENAME, defaultKeyFilename, keyFilename);

        
        // While this stays null, getFilename falls back to the system properties.
        defaultKeyFilename = keyFilename;
        
    }


    /**
    * This method sets the default key phrase.
    * @param keyPhrase Key phrase.
    */

    static void setDefaultKeyPhrase (String keyPhrase) {

        // getEffectiveKey uses this phrase only for instances without their own filename. Such
        // instances still read from the file when this is null.
        defaultKeyPhrase = keyPhrase;

    }


    /**
    * This method sets the system ID.
    * @param SID System ID.
    */

    static void setSID (String SID) {

        // If this is never set, computeEffectiveKey fills it from SAPSYSTEMNAME on first use. It
        // then stays for all instances.
        KeyHandler.SID = SID;

    }

    
    /**
    * This method returns the name of ths file to read/delete/write the key.
    * It returns the default name if necessary.
    * @return The filename including the path.
    */
    
    private static String getFilename () {


        // Resolution order is: the name from setDefaultKeyFilename, then the SAPKEYFILE property,
        // then DIR_GLOBAL plus SecStore.key, then SecStore.key relative to the working directory.
        final String method = METHOD_GETFILENAME;
        String filename;

        if (defaultKeyFilename != null) {
          filename = defaultKeyFilename;
          loc.infoT (
            method, "setDefaultKeyFilename () called, filename = \"" + filename + "\"."
          );
        }

        else {

          filename = System.getProperty (PROP_FILENAME);

          if (filename!=null) {
            loc.infoT (
              method, "System property " + PROP_FILENAME + 
              " set, filename = \"" + filename + "\"."
            );
          }
          else {

            String dir = System.getProperty (PROP_DEFAULT_DIR);

            if (dir!=null) {
              // For example, a DIR_GLOBAL of "/g" yields "/g/SecStore.key" on a system whose
              // separator is '/'.
              filename = dir + File.separatorChar + DEFAULT_FILENAME;
              loc.infoT (
                method, "System property " + PROP_DEFAULT_DIR + " set, filename = \"" + filename + "\"."
              );
            }

            else {
              filename = DEFAULT_FILENAME;
              loc.infoT (
                method, "setDefaultKeyFilename () not called, system properties " + PROP_FILENAME + " and " + PROP_DEFAULT_DIR +
                " not found, filename = \"" + filename + "\"."
              );
            }
          } 
        }


        return filename;

    }



    /**
    * This class is the constructor - this constructor must exist but does nothing
    * except of setting the flags that the properties are not initialized yet.
    */

    KeyHandler () {

      // Both flags start false, so the file location and the phrase are resolved lazily on first
      // use.
      fileParametersLoaded = false;
      keyPhraseLoaded = false;

    }




    /**
    * This field contains the filename of the key file.
    */

    private String filename = null;
    
    
    
    /**
    * This method sets the filename for the key file for the current instance.
    * @param keyFilename the file name.
    */

    void setKeyFilename (String keyFilename) {

        final String method = METHOD_SETKEYFILENAME;

        // This must be called before the first fillFileParameters call. After that, file and
        // fileExists are cached and a new name here no longer changes them.
        filename = keyFilename;

        loc.infoT (
          method, "setKeyFilename () called, filename = \"" + keyFilename + "\"."
        );

    }


    /**
    * This field contains the key file.
    */
    
    private File file;
    
    /**
    * This field indicates that the key file exists.
    */
    
    private boolean fileExists;
    
    
    
    /**
    * This field indicates that the file parameters are set.
    */
    
    private boolean fileParametersLoaded;
    
    
    /**
    * This field indicates that the filename was not set for this instance but
    * resolved by getFilename ().
    */
    
    private boolean filenameDefaulted;
    
    
    /**
    * This method fills the file parameters filename and the 
    * file itself with the value.
    */
    
    private void fillFileParameters () {
    
        // Caches the first result. fileExists is not refreshed after this instance writes or
        // deletes the file, so setNewKeyInFile twice on one instance does not throw
        // FileExistsException.
        if (fileParametersLoaded) return;
        
        if (filename == null) {
          filename = getFilename ();
          filenameDefaulted = true;
        }
        
        file = new File (filename);
        fileExists = file.exists ();
        fileParametersLoaded = true;
        
    }
    
    
    /**
    * This method checks if a key phrase is required when this instance gives the
    * key phrase otherwise to the key store. It is required when the key file 
    * for this instance does not exist - otherwise it must be read.
    * @return <code>true</code> if the key is required, <code>false</code> otherwise.
    */
    
    boolean isKeyDialogRequiredForThisInstance () {
    
        fillFileParameters ();
        
        // A missing file means the phrase must be supplied from outside. An existing file means
        // the phrase is read from it.
        return (! fileExists);
    
    }
    

    /**
    * This method performs the XOR operation and returns the result in array.
    * @param array Contains input - will be overwritten with output.
    * @return Result.
    * @exception NoHashException SHA hash not found.
    */
    
    private byte[] xor (byte[] array) throws NoHashException {

        // Masks the array in place in blocks of HASH_LENGTH bytes. Each block after the first uses
        // the SHA digest of the previous mask. The mask sequence depends only on byte position, so
        // applying xor twice restores the input. That is why decryptKey reuses this method.
        // Example: a 45-byte array uses three masks, covering bytes 0-19, 20-39 and 40-44. An
        // empty array is returned unchanged and no digest is computed.
        byte[] mask = new byte[HASH_LENGTH];

        // initial mask for the first block

        mask[0] = (byte) 0x00;
        mask[1] = (byte) 0x00;
        mask[2] = (byte) 0x00;
        mask[3] = (byte) 0x00;
        mask[4] = (byte) 0x00;
        mask[5] = (byte) 0x00;
        mask[6] = (byte) 0x00;
        mask[7] = (byte) 0x00;
        mask[8] = (byte) 0x00;
        mask[9] = (byte) 0x00;
        mask[10] = (byte) 0x00;
        mask[11] = (byte) 0x00;
        mask[12] = (byte) 0x00;
        mask[13] = (byte) 0x00;
        mask[14] = (byte) 0x00;
        mask[15] = (byte) 0x00;
        mask[16] = (byte) 0x00;
        mask[17] = (byte) 0x00;
        mask[18] = (byte) 0x00;
        mask[19] = (byte) 0x00;

        // do xor operation

        int max = array.length;
        int indexData = 0;

        while (max>0) {

          int maxmask;

          // The last block may be shorter than the mask. Only its first max bytes are used.
          if (max >= HASH_LENGTH) {
            maxmask = HASH_LENGTH;
          }
          else {
            maxmask = max;
          }

          int indexMask = 0;

          while (maxmask > 0) {

            array [indexData] = (byte)(array[indexData] ^ mask[indexMask]);

            indexData++;
            indexMask++;
            maxmask--;
            max--;

          }

          // if required then hash mask for next time

          if (max > 0) {

            MessageDigest md = null;
            try {
              // HASH_LENGTH must not exceed the digest length, or later blocks would index past
              // the end of the mask.
              md = MessageDigest.getInstance ("SHA");
            }
            catch (NoSuchAlgorithmException exc) {
              throw new NoHashException (exc);
            }

            mask = md.digest (mask);

          }
        }

        return array;

    }
    
    
    /**
    * This method encrypts the key phrase by converting to bytes and XOR
    * a mask.
    * @param keyPhrase Key phrase.
    * @return Encrypted key.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    private byte[] encryptKey (String keyPhrase) throws InvalidStateException, NoHashException {
    
        // convert the key phrase to a byte array
        
        byte[] byteKey = null;
        
        try {
          // UTF-8 must match decryptKey and loadKeyFromFile, or a stored phrase would not decode
          // to the same string.
          byteKey = keyPhrase.getBytes ("UTF-8");
        }
        catch (UnsupportedEncodingException exc) {
          throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, exc);
        }
        
        return xor (byteKey);
    
    }
    
    
    /**
    * This method decrypts the key phrase by reversing the operations of the
    * encryptKey ().
    * @param array Encrypted key.
    * @return Key phrase.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    private String decryptKey (byte[] array) throws InvalidStateException, NoHashException {
    
        // The same xor that encrypted the bytes reverses it. The array passed in is overwritten.
        byte[] keyPhrase = xor (array);
        
        try {
          return new String (keyPhrase, "UTF-8");
        }
        catch (UnsupportedEncodingException exc) {
          throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, exc);
        }
        
    }
    
    
    
    /**
    * This field contains the key phrase, if it is set or read.
    */
    
    private String keyPhrase;
    
    
    /**
    * This field indicates that the key phrase is set.
    */
    
    private boolean keyPhraseLoaded;
    
    
    /**
    * This method sets the key phrase for this session. This requires no file
    * stuff.
    * @param keyPhrase Key phrase.
    */
    
    
    void setKeyForSession (String keyPhrase) {
    
      // Marks the phrase as loaded, so getEffectiveKey neither reads the file nor uses the default
      // phrase for this instance.
      keyPhraseLoaded = true;
      this.keyPhrase = keyPhrase;
      
    }    
    
    
    
    /**
    * This method writes the encrypted key into the file.
    * @param keyPhrase Key phrase.
    * @param fileFormatVersion File format version. This must be a string not containing the
    *   separator DELIMITER. This is used to indicate the version of the file format.
    * @exception FileIOException File not found, cannot be written.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    private void writeKeyIntoFile (String keyPhrase, String fileFormatVersion) throws 
      FileIOException, InvalidStateException, NoHashException {
    
      byte[] version = null;
      
      try {
        // The version text becomes the file prefix before the first '|'. A '|' inside it would
        // split the file at the wrong place when it is read back.
        version = fileFormatVersion.getBytes ("UTF-8");
      }
      catch (UnsupportedEncodingException exc) {
        throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, exc);
      }
      
      byte[] key = encryptKey (keyPhrase);
      
      // Writes to the cached file. fillFileParameters must already have run, which both public
      // callers ensure. The file is created or truncated. The stream is closed even if a write
      // fails.
      try (BufferedOutputStream fp = new BufferedOutputStream (new FileOutputStream (file))) {
        
        // File layout is: version bytes, one '|', then the masked phrase bytes. The masked bytes
        // may themselves contain '|', so only the first '|' separates the parts.
        fp.write (version);
        fp.write (BYTE_DELIMITER);
        fp.write (key);
      
      }
      catch (IOException exc) {
        throw new FileIOException (filename, exc);
      }
      
      // The phrase is cached only after a successful write, so a failed write leaves the previous
      // state intact.
      keyPhraseLoaded = true;
      this.keyPhrase = keyPhrase;
    
    }
    
    
    /**
    * This method writes a new key phrase into a non existing file. It throws
    *   a FileExistsException when the file exists. 
    * @param keyPhrase Key phrase.
    * @param fileFormatVersion File format version. This must be a string not containing the
    *   separator DELIMITER. This is used to indicate the version of the file format.
    * @exception FileExistsException File exists.
    * @exception FileIOException File not found, cannot be written.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    void setNewKeyInFile (String keyPhrase, String fileFormatVersion) throws 
      FileExistsException, FileIOException, InvalidStateException, NoHashException {
    
      fillFileParameters ();

      // Refuses to overwrite. The check uses the cached fileExists, not the current disk state.
      if (fileExists) {
        throw new FileExistsException (filename);
      }
      
      writeKeyIntoFile (keyPhrase, fileFormatVersion);
    
    }
    
    
    /**
    * This method writes a new key phrase into an existing file. It throws
    *   a FileMissingException when the file does not exist. 
    * @param keyPhrase Key phrase.
    * @param fileFormatVersion File format version. This must be a string not containing the
    *   separator DELIMITER. This is used to indicate the version of the file format.
    * @exception FileMissingException File does not exist.
    * @exception FileIOException File not found, cannot be written.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    void updateKeyInFile (String keyPhrase, String fileFormatVersion) throws 
      FileMissingException, FileIOException, InvalidStateException, NoHashException {
    
      fillFileParameters ();
      
      // Updates only an existing key file. The check uses the cached fileExists.
      if (! fileExists) {
        throw new FileMissingException (filename);
      }
      
      writeKeyIntoFile (keyPhrase, fileFormatVersion);
    
    }    

    
    /**
    * This method loads the key phrase from the key file. This method throws exceptions
    * if it gets not a valid key.
    * @exception FileMissingException File is missing.
    * @exception FileIOException File cannot be read.
    * @exception FileInvalidException File content is not as expected.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    private void loadKeyFromFile () throws FileMissingException, 
      FileIOException, FileInvalidException, InvalidStateException, NoHashException {
    
        byte[] byteKey;
        
        fillFileParameters ();
        
        
        // Opens by filename, which fillFileParameters has just resolved. A missing file surfaces
        // as FileNotFoundException and becomes FileMissingException. The stream is closed however
        // the block ends.
        try (BufferedInputStream fp = new BufferedInputStream (new FileInputStream (filename))) {
        

          // read file in buffers
          
          Vector buffers = new Vector ();
          int totalLength = 0;
          
          // Reads one byte at a time into 100-byte chunks. A short chunk ends the loop. Example:
          // 250 bytes give chunks of 100, 100 and 50. An exact multiple ends with one extra read
          // that finds nothing.
          while (true) {
            byte[] array = new byte[BUFFER_SIZE];
            int i;
            for (i=0; i<BUFFER_SIZE; i++) {
              int res = fp.read ();
              if (res == -1) break;
              array[i] = (byte) res;
            }
            // This break also covers an empty file: totalLength stays 0 and the delimiter search
            // below throws FileInvalidException.
            if (i == 0) break;
            if (i >= BUFFER_SIZE) {
              buffers.add (array);
              totalLength = totalLength + BUFFER_SIZE;
            }
            else {
              byte[] last = new byte[i];
              System.arraycopy (array, 0, last, 0, i);
              buffers.add (last);
              totalLength = totalLength + i;
              break;
            }
            
          }
          
          // copy the buffers into one
          
          byte[] global = new byte [totalLength];
          
          int index = 0;
          
          for (Iterator it = buffers.iterator(); it.hasNext();) {
            byte[] array = (byte[]) it.next ();
            System.arraycopy (array, 0, global, index, array.length);
            index = index + array.length;
          }

          // find delimiters
          
          int indexDelim;

          // Only the first '|' counts. Everything after it, including further '|' bytes, belongs
          // to the key.
          for (indexDelim=0; indexDelim<totalLength; indexDelim++) { // Searching delimiter
            if (global[indexDelim] == BYTE_DELIMITER) break;
          }
          
          // A file without any '|' is rejected as invalid.
          if (indexDelim >= totalLength) {
            throw new FileInvalidException (
              FileInvalidException.DELIMITER_MISSING, filename
            );
          }
                 
          // decode the version - it is not checked
          
          
          int lengthVersion = indexDelim;
          try {
            // The version is decoded only to surface an encoding failure. Its value is discarded
            // and not compared.
            new String (global, 0, lengthVersion, "UTF-8");
          }
          catch (UnsupportedEncodingException exc) {
            throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, exc);
          }
          
          // move the key content into a new key array
          
          int lengthKey = totalLength - indexDelim - 1;
          
          byteKey = new byte [lengthKey];
          
          index = 0;
          
          for (int i=indexDelim+1; i<totalLength; i++) {
            byteKey[index] = global[i]; 
            index++;
          }
          
          
          
          keyPhrase = decryptKey (byteKey);
        
        
        }
        
        catch (FileNotFoundException exc) {
          throw new FileMissingException (filename);
        }
        
        catch (IOException exc) {
          throw new FileIOException (filename, exc);
        }
        
        // decryptKey returns a non-null String on success, so this check only applies when the
        // phrase was null before and no exception was thrown.
        if (keyPhrase == null) {
          throw new FileInvalidException (
            FileInvalidException.KEYFILE_NO_EOLN, filename
          );
        }
        
        keyPhraseLoaded = true;
    
    }
    
    
    
    /**
    * This method computes the key with key phrase and SID. If no SID is set it takes 
    * the SID from the system property SAPSYSTEMNAME and computes the key. 
    * @param keyPhrase Key phrase.
    * @return Key for security store file system.
    * @exception NoSIDException Results if no system property found.
    */
    
    private PBEKeyBMP computeEffectiveKey (String keyPhrase) throws NoSIDException {

      if (SID == null) {
        
        // The SID found here is stored in the static field, so later calls and other instances
        // reuse it.
        SID = System.getProperty ("SAPSYSTEMNAME");
        
        if (SID == null) {
          throw new NoSIDException ();
        }
      
      }
      
      
      // The effective key depends on both the phrase and the SID. The same phrase on another
      // system gives a different key.
      String rawKey = keyPhrase + SID;
      
      return new PBEKeyBMP (rawKey);
      
    }
    
    
    
    /**
    * This method gets the effective key to encrypt the security store file system. 
    * This requires if keyPhraseLoaded is <code>false</code>:
    * <ul>
    *   <li>If filename is initialized (by the setKeyFilename () call) then
    *     the key phrase is read from this file.
    *   </li>
    *   <li>If the default key phrase is not null then this is taken.
    *   </li>
    *   <li>In the other case the key phrase is read from 
    *     an existing file.
    *   </li>
    * </ul>
    * @return The key.
    * @exception FileMissingException File is missing.
    * @exception FileIOException File cannot be read.
    * @exception FileInvalidException File content is not as expected.
    * @exception NoSIDException No system property found.
    * @exception InvalidStateException 
    *   If no encryption for internationalisation is supported by the
    *     JDK. This mus always be supported, otherwise it is a bug.
    * @exception NoHashException SHA hash not found.
    */
    
    PBEKeyBMP getEffectiveKey () throws FileMissingException, 
      FileIOException, FileInvalidException, NoSIDException, InvalidStateException, 
      NoHashException {
    
      // Precedence: an instance filename, then the default phrase, then the resolved default file.
      // Once loaded, the phrase is reused without touching the file again.
      if (! keyPhraseLoaded) {
      
        if (filename != null && ! filenameDefaulted) {
          loadKeyFromFile ();
        }
        
        else if (defaultKeyPhrase != null) {
          keyPhrase = defaultKeyPhrase;
          keyPhraseLoaded = true;
        }
        
        else {
          loadKeyFromFile ();
        }
        
      
      }
      
      return computeEffectiveKey (keyPhrase);
    
    }
    
    
    
    
    /**
    * This method deletes the key file.
    * @exception FileMissingException Key file is missing.
    * @exception FileIOException File could not be deleted or security exception.
    */
    
    void deleteKeyFile () throws FileMissingException, FileIOException {
    
      fillFileParameters ();
      
      // Uses the cached fileExists, so a file that was deleted earlier by this instance is still
      // reported as present.
      if (! fileExists) {
        throw new FileMissingException (filename);
      }

      try {
        boolean ok = file.delete ();
        if (! ok) {
          // File.delete reports failure through false rather than an exception, so false is turned
          // into FileIOException here.
          throw new FileIOException (FileIOException.DELETE_ERROR, filename);
        }
      }
      catch (SecurityException exc) {
        throw new FileIOException (filename, exc);
      }
    
    }
    
    
    
    
    /**
    * This method creates a copy of the key file.
    * @return Name of the file.
    * @exception FileIOException Exception during the file handling.
    */
    
    String createKeyCopy () throws FileIOException {
    
        File filecopy = null;
        byte buffer[] = new byte[BUFFER_SIZE];

        FileInputStream fis = null;
        boolean fisOpen = false;
        FileOutputStream fos = null;
        boolean fosOpen = false;

        fillFileParameters ();

        try {

          // A bare filename has no parent. The copy then goes into the current directory.
          String directoryString = file.getParent();

          if (directoryString == null) {
              directoryString = ".";
          }
          
          File directory = new File(directoryString);

          // createTempFile gives a unique name of the form CopyNNN.bak beside the key file, so
          // existing copies are never overwritten.
          filecopy = File.createTempFile (BACKUP_PREFIX,BACKUP_SUFFIX,directory);
          fis = new FileInputStream (file);
          fisOpen = true;
          fos = new FileOutputStream (filecopy);
          fosOpen = true;

          // read returns -1 at end of file. The loop stops on any count that is not positive.
          int byteCount = fis.read(buffer);

          while (byteCount > 0) {
              fos.write(buffer, 0, byteCount);
              byteCount = fis.read(buffer);
          }
        }
        catch (IOException exc) {
          throw new FileIOException (filename, exc);
        }
        finally {
          // The open flags prevent close on streams that were never created. fis is closed even
          // if fos.close throws.
          try {
            try {
              if (fosOpen) fos.close();
            }
            finally {
              if (fisOpen) fis.close();
            }
          }
          catch (IOException exc) {
            throw new FileIOException (filename, exc);
          }
        }

        // Callers pass this path back to deleteKeyCopy.
        return filecopy.getPath();
    
    }
    
    
    
    /**
    * This method deletes a copy of the key file.
    * @param filename Name of the copy.
    * @exception FileMissingException Key file is missing.
    * @exception FileIOException File could not be deleted or security exception.
    */
    
    void deleteKeyCopy (String filename) throws FileMissingException, FileIOException {
    
      // The key file parameters are resolved but not used for this deletion. Only the given copy
      // path is checked and deleted.
      fillFileParameters ();
      
      File filecopy = new File (filename);
      
      if (! filecopy.exists ()) {
        throw new FileMissingException (filename);
      }
      
      
      try {
      
        boolean ok = filecopy.delete ();
        if (! ok) {
          throw new FileIOException (FileIOException.DELETE_ERROR, filename);
        }
        
      }
      catch (SecurityException exc) {
      
        throw new FileIOException (filename, exc);
      }
    
    }
  
}
