package com.sap.security.core.server.secstorefs;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.BadPaddingException;

/**
 * This is the Java implementation of the SAP Secure Store in the File System. <br>
 * <br>
 * The Secure Store holds <key,value> pairs. The key is always a string and has to be
 * unique within the store. <br>
 * <br>
 * Currently only values of type 'String' are supported. Each value is stored with a type
 * prefix, so further types could be added later.
  */

public class SecStoreFS  {
	
	/** Name of the system property which holds the configured filename */
	private static final String PROP_FILENAME = "SAPSECFILE";
	
	/** Name of the system property which holds the SAP default directory */
	private static final String PROP_DEFAULT_DIR = "DIR_GLOBAL";
	
	/** Default file name if not specified in a system property. @hidden */
	private static final String DEFAULT_FILENAME = "SecStore.properties";
	
	/** Version number of the SAP Secure Store */
	private static final String SW_VERSION = "6.30.000.001";
	
	/** Type prefix put in front of every String value stored by this class. */
	private static final String STRING_TYPE = "java.lang.String";
	
	/** We introduce the following structure of a byte array encoding a 'String' value:<br>
	 *  ´java.lang.String|<phrase length>|<phrase><padding>´ <br>
	 *  Note that <padding> consists of max one block of $ characters. */
	private static final char DELIMITER = '|';
	
	/** Byte version of ´|´ */
	private static final byte BYTE_DELIMITER = 0x7c;
	
	/** Pad to this length. */
	private static final int PADDING_LENGTH = 20;
	
	/** Prefix of a reserved key inside the Secure Store. */
	private static final String RESERVED_PREFIX = "$internal/";
	
	/** The internal check key used to check for wrong keys. @hidden */
	private static final String CHECK_KEY = RESERVED_PREFIX + "check";
	
	/** The internal check value. @hidden */
	private static final String CHECK_VALUE = "SAP Secure Store";
	
	/** The version key used to get the version of the Secure Store. @hidden */
	private static final String VERSION_KEY = RESERVED_PREFIX + "version";
	
	/** The name of the resource bundle for logging and tracing. @hidden */
	private static final String BUNDLE_NAME = "com.sap.security.core.server.secstorefs.SecStoreFSResources";
	
	/** Trace location. */
	private static Location loc = Location.getLocation(SecStoreFS.class);
	
	/** Log location. */
	private static Category cat = Category.getCategory("/System/Security/SecStoreFS");
	
	/** If set with setDefaultFilenames, this data filename is used by default.
	 *  Needed to ensure that no two different default filenames are used. */
	private static String defaultDataFilename = null;
	
	/** The filename. */
	private String filename = null;
	
	/** Have we opened or created a file yet? In setFilenames() this is used to check that the
	 *  filenames must be given before a create or open is done. */
	private boolean opened = false;
	
	/** Is the Secure Store encrypted? */
	private boolean encrypted;
	
	/** Crypto stuff. */
	private Crypt crypt;
	
	/** The storage handler, for storing and retrieving the <key,value> pairs. */
	private StorageHandler sh = new StorageHandler();
	
	/** The version found in the file. */
	private String fileVersion;
	
	static {
		// The bundle is needed to resolve the message keys used in the cat.info and cat.error
		// calls.
		loc.setResourceBundleName (BUNDLE_NAME);
		cat.setResourceBundleName (BUNDLE_NAME);
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Static methods.
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Set a new SID for reading and writing a Secure Store file. This method should be called only
	 * in the most unusual circumstances, e.g. for restoring the Secure Store on a different
	 * machine. The SID is changed for the whole JVM!
	 * <br><br>
	 * ATTENTION: Calling this function affects reading and writing Secure Store files afterwards.
	 * @param SID The new SID.
	 * @hidden
	 */
	public static void setSID (String SID) {
		// This changes the SID for the whole JVM, including instances created earlier. The
		// command-line handlers call it before creating any instance.
		Crypt.setSID (SID);
	}
	
	
	/**
	 * Set the data and key filenames to be used as the default store. They are used
	 * whenever no filenames are set with setFilenames(). <br><br>
	 * 
	 * The key phrase for the default store is set with setDefaultKeyPhrase().
	 * <br><br>
	 * The default data filename has to be set always to the same value; a different value
	 * than a previously given one is rejected.
	 * @param dataFilename The data filename.
	 * @param keyFilename The key filename.
	 * @exception InvalidStateException If dataFilename is set to null, 
	 * <br>!!!i18n-Exception: security.class_secStoreFS_0046!!!, or to an empty String,
	 * <br>!!!i18n-Exception: security.class_secStoreFS_0047!!!, 
	 * or if keyFilename is set to null, <br>!!!i18n-Exception: security.class_secStoreFS_0048!!!,
	 * or to an empty String, <br>!!!i18n-Exception: security.class_secStoreFS_0049!!!,
	 * or if dataFilename is not equal to a previously given value, 
	 * <br>!!!i18n-Exception: security.class_secStoreFS_0044!!!.
	 * @see #setDefaultKeyPhrase
	 * @hidden
	 */	
	public static void setDefaultFilenames (String dataFilename, String keyFilename)
	throws InvalidStateException {
		
		// All arguments are checked before any static state changes, so a rejected call leaves the
		// previous defaults as they were.
		if (dataFilename == null)
			throw new InvalidStateException (InvalidStateException.NULL_DATAFILENAME);		
		if (dataFilename.equals(""))
			throw new InvalidStateException (InvalidStateException.EMPTY_DATAFILENAME);
		if (keyFilename == null)
			throw new InvalidStateException (InvalidStateException.NULL_KEYFILENAME);		
		if (keyFilename.equals(""))
			throw new InvalidStateException (InvalidStateException.EMPTY_KEYFILENAME);
		
		// Setting the same data filename again is allowed and still updates the key filename. Only
		// a different data filename is rejected.
		if ((defaultDataFilename != null) && (!defaultDataFilename.equals(dataFilename)))
			throw new InvalidStateException (InvalidStateException.DUPLICATE_DATAFILENAME, defaultDataFilename, dataFilename);
			
		// The key filename is kept JVM-wide in Crypt, not in this class.
		Crypt.setDefaultKeyFilename (keyFilename);
		defaultDataFilename = dataFilename;
	}
	
	
	/**
	 * If the filename was not set explicitly, find it. The default filename from
	 * setDefaultFilenames() is used first, then the system property SAPSECFILE,
	 * then SecStore.properties in the directory given by the system property DIR_GLOBAL,
	 * and finally SecStore.properties in the current directory.
	 * @return The filename found.
	 */
	private static String getFilename () {
		
		final String method = "getFilename ()";
	
		// The default from setDefaultFilenames() wins over both system properties.
		if (defaultDataFilename != null) {
			
			loc.infoT (method, "setDefaultFilenames () called, filename = \"" +
				defaultDataFilename + "\".");
			return defaultDataFilename;
			
		}
		
		// SAPSECFILE names the data file itself, not a directory.
		String dataFile = System.getProperty (PROP_FILENAME);
		if (dataFile != null) {
			
			loc.infoT (method, "System property " + PROP_FILENAME +
				" set, filename = \"" + dataFile + "\".");
			return dataFile;
			
		}
		
		String dir = System.getProperty (PROP_DEFAULT_DIR);
		if (dir != null) {
			
			dataFile = dir + File.separatorChar + DEFAULT_FILENAME;
			loc.infoT (method, "System property " + PROP_DEFAULT_DIR +
				" set, filename = \"" + dataFile + "\".");
			return dataFile;
			
		}
		
		// With no setting at all, the file name is relative to the current working directory.
		dataFile = DEFAULT_FILENAME;
		loc.infoT (method, "System properties " + PROP_FILENAME +
			" and " + PROP_DEFAULT_DIR + " not found, filename = \"" + dataFile + "\".");

		return dataFile;
		
	}
	
	
	/**
	 * Check whether a key dialog is required for the default store without
	 * a SecStoreFS object instance.
	 * @return True if a key dialog is required for the default store, otherwise
	 * false. False if no file exists.
	 * @exception InvalidStateException If an invalid state occurs.
	 * @exception FileIOException If an I/O problem occurs, <br>!!!i18n-Exception: security.class_secStoreFS_0011!!!.
	 * @exception FileInvalidException If the file format is invalid, <br>!!!i18n-Exception: security.class_secStoreFS_0005!!!.
	 */
	public static boolean isKeyDialogRequired()
	throws InvalidStateException, FileIOException, FileInvalidException {
	
		// Uses a throwaway instance, so it always looks at the default store. Call it after
		// setDefaultFilenames() and setSID() so that it sees the intended file.
		return new SecStoreFS ().isKeyDialogRequiredForThisInstance ();
		
	}
	
	
	/**
	 * Set the key phrase for the default store.
	 * @param keyPhrase The key phrase.
	 * @see #setDefaultFilenames
	 * @hidden
	 */
	public static void setDefaultKeyPhrase (String keyPhrase) {
		Crypt.setDefaultKeyPhrase (keyPhrase);
	}
	
	
	/**
	 * Print a usage message, followed by the given message if it is not empty.
	 * @param message The message printed at the end.
	 */
	private static void usage (String message) {
		
		String keyPhraseStuff = "-p \"<key phrase>\" [-nostore]";
		
		System.out.println ("Usage:");
		System.out.println ();
		System.out.println ("SecStoreFS status  <standard>");
		System.out.println ("SecStoreFS exists  <standard>");
		System.out.println ("SecStoreFS create  <standard> -noenc");
		System.out.println ("SecStoreFS create  <standard> -enc " + keyPhraseStuff);
		System.out.println ("SecStoreFS insert  <standard> <key> <value>");
		System.out.println ("SecStoreFS encrypt <standard>      " + keyPhraseStuff);
		System.out.println ("SecStoreFS updatep <standard>      " + keyPhraseStuff);
		System.out.println ();
		System.out.println ("where <standard> is [-s <SID>] [-f <data filename> -k <key filename>]");
		
		// A null or empty message prints only the usage text.
		if (message == null || message.equals("")) return;
		
		System.out.println ();
		System.out.println (message);
		
	}
	
	
	/**
	 * Read a key phrase from System.in.
	 * @return The key phrase read from System.in.
	 * @exception IOException If an I/O error occurs.
	 */
	private static String handleKeyPhrase ()
	throws IOException {
	
		// Closing this reader also closes System.in, so a second prompt in the same run gets no
		// input. At end of input the key phrase is null.
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		
		System.out.println ("Warning: this command line user interface is meant as a last resort if");
		System.out.println ("everything else fails.");
		System.out.println ("The key phrase that you must type in now will be visible on the screen!");
		System.out.print   ("Key Phrase => ");
		String keyPhrase = in.readLine ();
		in.close ();
		
		return keyPhrase;
		
	}
	
	
	/**
	 * Perform the action with the name 'status'.
	 * @param args The command line arguments.
	 */
	private static void handleStatus (String[] args)
	throws SecStoreFSException, IOException {
		
		int argc = args.length;
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		
		// Index 0 is the action name. An option that takes a value advances index past that value,
		// and a missing value exits with code 1.
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		// -f and -k must be given together, because the data file and the key file are set as a
		// pair.
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		// SID and default filenames must be set before isKeyDialogRequired(), which opens the
		// default store.
		if (SID != null) setSID (SID);
		if (dataFilename != null) setDefaultFilenames (dataFilename, keyFilename);
		// The prompt happens only for an encrypted store that needs a key from a dialog. A missing
		// store gives no prompt.
		if (isKeyDialogRequired()) {
		
			String keyPhrase = handleKeyPhrase ();
			setDefaultKeyPhrase (keyPhrase);
			
		}
		
		// This instance has no filenames of its own, so it uses the defaults set above.
		SecStoreFS SSFS = new SecStoreFS();
		
		if (SSFS.isEncryptionPossible()) System.out.println ("Encryption is possible.");
		else System.out.println ("Encryption is not possible.");
		
		if (SSFS.isKeyRequired()) System.out.println ("An encryption key (key phrase) is required.");
		else System.out.println ("An encryption key (key phrase) is not required.");
		
		// Checks again and reopens the file. The phrase set above does not change the answer.
		if (isKeyDialogRequired()) System.out.println ("A key dialog is required for the default store.");
		else System.out.println ("A key dialog is not required for the default store.");
		
		try {
		
			SSFS.openExistingStore();
			if (SSFS.isEncrypted()) {
				
				if (dataFilename == null) System.out.println ("The default store is encrypted.");
				else System.out.println ("Store \"" + dataFilename + "\" is encrypted.");
				
			} else {
				
				if (dataFilename == null) System.out.println ("The default store is not encrypted.");
				else System.out.println ("Store \"" + dataFilename + "\" is not encrypted.");
				
			}
			
		} catch (FileMissingException ex) {
			
			if (dataFilename == null) System.out.println ("A default store doesn't exist.");
			else System.out.println ("Store \"" + dataFilename + "\" doesn't exist.");
			
		}
		
	}
	
	
	/**
	 * Perform the action with the name 'exists'.
	 * @param args The command line arguments.
	 */
	private static void handleExists (String[] args)
	throws SecStoreFSException, IOException {
		
		int argc = args.length;
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		if (SID != null) setSID (SID);
		if (dataFilename != null) setDefaultFilenames (dataFilename, keyFilename);
		if (isKeyDialogRequired()) {
		
			String keyPhrase = handleKeyPhrase ();
			setDefaultKeyPhrase (keyPhrase);
			
		}
		
		SecStoreFS SSFS = new SecStoreFS();
		
		try {
		
			SSFS.openExistingStore();
			if (dataFilename == null) System.out.println ("A default store exists.");
			else System.out.println ("Store \"" + dataFilename + "\" exists.");
			
		} catch (FileMissingException ex) {
			
			if (dataFilename == null) System.out.println ("A default store doesn't exist.");
			else System.out.println ("Store \"" + dataFilename + "\" doesn't exist.");
			
			// Exit code 2 means the store does not exist. Code 1 is kept for usage errors and
			// exceptions.
			System.exit (2);
			
		}
		
	}
	
	
	
	/**
	 * Perform the action with the name 'create'.
	 * @param args The command line arguments.
	 */
	private static void handleCreate (String[] args)
	throws SecStoreFSException {
		
		int argc = args.length;
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		String keyPhrase = null;
		String encryption = null;
		
		// The key phrase is written to the key file unless -nostore is given.
		boolean storeKeyPhrase = true;
		
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else if (args[index].equals("-p")) {
				
				index++;
				if (index >= argc) {
					usage ("Key phrase missing after option \"-p\"!");
					System.exit (1);
				}
				keyPhrase = args[index];
				
			} else if (args[index].equals("-enc") || args[index].equals("-noenc")) {
				
				if (encryption != null) {
					usage(encryption + " has already been specified.");
					System.exit (1);
				}
				encryption = args[index];
				
			} else if (args[index].equals("-nostore")) {
				
				storeKeyPhrase = false;
				
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		// Exactly one of -enc and -noenc is required. There is no default.
		if (encryption == null) {
			usage ("\"-enc\" or \"-noenc\" required!");
			System.exit (1);
		}
		
		if (encryption.equals("-noenc") && keyPhrase != null) {
			usage ("Can't specify a key phrase with -noenc!");
			System.exit (1);
		}
		
		if (encryption.equals("-noenc") && !storeKeyPhrase) {
			usage ("Can't specify -nostore with -noenc!");
			System.exit (1);
		}
		
		// -nostore applies only to a key phrase given on the command line.
		if (keyPhrase == null && !storeKeyPhrase) {
			usage ("Can't specify -nostore without a key phrase!");
			System.exit (1);
		}
		
		if (SID != null) setSID (SID);
		
		if (encryption.equals("-enc")) {
			
			SecStoreFS SSFS = new SecStoreFS();
			if (dataFilename != null) SSFS.setFilenames(dataFilename, keyFilename);
			
			if (!SSFS.isEncryptionPossible()) {
				usage ("Encryption is not possible in this installation!");
				System.exit (1);
			}
			
			// Without -p, the store can be encrypted only if the installation needs no key. With
			// -p, it must need one.
			if (keyPhrase == null) {
				
				if (SSFS.isKeyRequired()) {
					usage ("A key phrase is required but none was given!");
					System.exit (1);
				}
				
				SSFS.createStoreWithEncryption();
				System.out.println ("Store with encryption but without a key phrase created.");
				
			} else {
				
				if (!SSFS.isKeyRequired()) {
					usage ("A key phrase is not required but a key phrase was given!");
					System.exit (1);
				}
				
				SSFS.createStoreWithEncryption (keyPhrase, storeKeyPhrase);
				System.out.println ("Store with encryption and a key phrase created.");
				
			}
			
		} else {
			
			if (keyPhrase != null) {
				usage ("\"-noenc\" specified but a key phrase was given.");
				System.exit (1);
			}
			
			SecStoreFS SSFS = new SecStoreFS();
			if (dataFilename != null) SSFS.setFilenames(dataFilename, keyFilename);
			
			SSFS.createStoreWithoutEncryption();
			System.out.println ("Store without encryption created.");
			
		}
		
	}
	
	
	/**
	 * Perform the action with the name 'insert'.
	 * @param args The command line arguments.
	 */
	private static void handleInsert (String[] args)
	throws SecStoreFSException, IOException {
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		String key = null;
		String value = null;
		
		int argc = args.length;
		
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else if (key == null) {
				// Key and value are positional and may be mixed with the options. A third
				// positional argument is rejected.
				key = args[index];
			} else if (value == null) {
				value = args[index];
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		if (key == null) {
			usage ("No key given!");
			System.exit (1);
		}
		
		if (value == null) {
			usage ("No value given!");
			System.exit (1);
		}
		
		if (SID != null) setSID (SID);

		SecStoreFS SSFS = new SecStoreFS();
		if (dataFilename != null) SSFS.setFilenames(dataFilename, keyFilename);
		
		// Prompts for the current key phrase only when the store needs one from a dialog.
		if (SSFS.isKeyDialogRequiredForThisInstance()) {
			
			String oldKeyPhrase = handleKeyPhrase();
			SSFS.openExistingStore (oldKeyPhrase);
			
		} else SSFS.openExistingStore();
		
		try {
		
			SSFS.insertPair (key, value);
			System.out.println ("Key/value pair inserted.");
			
		} catch (DuplicateException ex) {
			
			System.out.println ("A key/value pair with this key already exists in the store.");
			// Exit code 2 means the key already exists. Existing pairs are never overwritten by
			// insert.
			System.exit (2);
			
		}

	}
	
	
	/**
	 * Perform the action with the name 'encrypt'.
	 * @param args The command line arguments.
	 */
	private static void handleEncrypt (String[] args)
	throws SecStoreFSException {
		
		int argc = args.length;
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		String keyPhrase = null;
		
		boolean storeKeyPhrase = true;
		
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else if (args[index].equals("-p")) {
				
				index++;
				if (index >= argc) {
					usage ("Key phrase missing after option \"-p\"!");
					System.exit (1);
				}
				keyPhrase = args[index];
				
			} else if (args[index].equals("-nostore")) {
				storeKeyPhrase = false;
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		if (keyPhrase == null) {
			usage ("No key phrase given!");
			System.exit (1);
		}
		
		if (SID != null) setSID (SID);
		
		SecStoreFS SSFS = new SecStoreFS();
		if (dataFilename != null) SSFS.setFilenames(dataFilename, keyFilename);
		
		// Opened without a key phrase, because the store is expected to be unencrypted still.
		SSFS.openExistingStore();
		
		if (SSFS.isEncrypted()) {
			usage ("This store is already encrypted!");
			System.exit (1);
		}
		
		SSFS.migrateUnencrypted2Encrypted (keyPhrase, storeKeyPhrase);
		System.out.println ("The store is encrypted now.");
	
	}
	
	
	/**
	 * Perform the action with the name 'updatep'.
	 * @param args The command line arguments.
	 */
	private static void handleUpdateP (String[] args)
	throws SecStoreFSException, IOException {
		
		int argc = args.length;
		
		String SID = null;
		String dataFilename = null;
		String keyFilename = null;
		String keyPhrase = null;
		
		boolean storeKeyPhrase = true;
		
		for (int index=1; index<argc; index++) {
			
			if (args[index].equals("-s")) {
				
				index++;
				if (index >= argc) {
					usage ("SID missing after option \"-s\"!");
					System.exit (1);
				}
				SID = args[index];
				
			} else if (args[index].equals("-f")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-f\"!");
					System.exit (1);
				}
				dataFilename = args[index];
				
			} else if (args[index].equals("-k")) {
				
				index++;
				if (index >= argc) {
					usage ("Filename missing after option \"-k\"!");
					System.exit (1);
				}
				keyFilename = args[index];
				
			} else if (args[index].equals("-p")) {
				
				index++;
				if (index >= argc) {
					usage ("Key phrase missing after option \"-p\"!");
					System.exit (1);
				}
				keyPhrase = args[index];
				
			} else if (args[index].equals("-nostore")) {
				storeKeyPhrase = false;
			} else {
				usage("Unknown option \"" + args[index] + "\".");
				System.exit (1);
			}
			
		}
		
		if (dataFilename == null && keyFilename != null) {
			usage ("Can't specify the name of key file but not the name of data file!");
			System.exit (1);
		} else if (dataFilename != null && keyFilename == null) {
			usage ("Can't specify the name of data file but not the name of key file!");
			System.exit (1);
		}
		
		if (keyPhrase == null) {
			usage ("No key phrase given!");
			System.exit (1);
		}
		
		if (SID != null) setSID (SID);
		
		SecStoreFS SSFS = new SecStoreFS();
		if (dataFilename != null) SSFS.setFilenames(dataFilename, keyFilename);
		
		// The current key is needed to decrypt the old values before they are encrypted again with
		// the new phrase.
		if (SSFS.isKeyDialogRequiredForThisInstance()) {
			
			String oldKeyPhrase = handleKeyPhrase();
			SSFS.openExistingStore (oldKeyPhrase);
			
		} else SSFS.openExistingStore();
		
		if (!SSFS.isEncrypted()) {
			usage ("This store is not encrypted!");
			System.exit (1);
		}
		
		SSFS.migrateEncryptionKey (keyPhrase, storeKeyPhrase);
		System.out.println ("The key phrase and the encrypted data were updated.");
	
	}
	
	
	/**
	 * Command line tool to manage a Secure Store file.
	 * @param args Just pass "-help" to show the help.
	 * @hidden
	 */
	public static void main (String[] args)
	throws SecStoreFSException, IOException {
		
		System.out.println ("SAP Secure Store in the File System - Copyright (c) 2003 Example Corp");
		System.out.println ();
		
		// A logging configuration is read only from the current working directory, and only if the
		// file exists.
		File loggingFile = new File ("logging.properties");
		if (loggingFile.exists()) {
			PropertiesConfigurator propertiesConfigurator =
				new PropertiesConfigurator (loggingFile);
			propertiesConfigurator.configure ();
		}
		
		int argc = args.length;
		// With no action, the program prints the usage text and exits with code 1.
		if (argc < 1) {
			usage ("Please specify the action!");
			System.exit (1);
		}
		
		try {
		
			if (args[0].equals("help") ||
				args[0].equals("-help") ||
				 args[0].equals("h") ||
				 args[0].equals("-h") ||
				 args[0].equals("?") ||
				 args[0].equals("-?")) {
			
				usage (null);
		
			} else if (args[0].equals("status")) {
				handleStatus (args);
			} else if (args[0].equals("exists")) {
				handleExists (args);
			} else if (args[0].equals("create")) {
				handleCreate (args);
			} else if (args[0].equals("insert")) {
				handleInsert (args);
			} else if (args[0].equals("encrypt")) {
				handleEncrypt (args);
			} else if (args[0].equals("updatep")) {
				handleUpdateP (args);
			} else {
				usage ("Invalid action \"" + args[0] + "\" specified!");
				System.exit (1);
			}
			
		} catch (Exception ex) {
			// Any exception from a handler is printed to standard output and ends the program with
			// exit code 1.
			ex.printStackTrace (System.out);
			System.exit (1);
		}
		
		// Reached only on success. Handlers that fail exit earlier with code 1 or 2.
		System.exit (0);
		
	}


	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Instance methods.
	////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Create a new object. The filenames may be set with setFilenames().
	 * @see #setFilenames
	 * @hidden
	 */
	public SecStoreFS()
	{
		// Each instance has its own Crypt and StorageHandler. Only the SID, default key file and
		// default key phrase are shared through static Crypt settings.
		crypt = new Crypt();
		loc.infoT ("SecStorFS (" + STRING_TYPE + ")", "SecStoreFS object initialized.");
	}
	
	
	/**
	 * Check whether encryption is possible in this JVM.
	 * @return true if encryption is possible, false if not.
	 * @hidden
	 */
	public boolean isEncryptionPossible ()
	{
		return crypt.isEncryptionPossible ();
	}
	
	
	/**
	 * Check whether a key is required for opening the Secure Store.
	 * @return true if a key is required, false if not.
	 * @hidden
	 */
	public boolean isKeyRequired()
	{
		return crypt.isKeyRequired();
	}
	
	
	/**
	 * Set the filenames instead of taking them from the default filenames, the
	 * system properties SAPSECFILE or DIR_GLOBAL, or the default SecStore.properties.
	 * Must be called before the store is opened or created.
	 * @param dataFilename The data filename.
	 * @param keyFilename The key filename.
	 * @exception InvalidStateException If setFilenames() is called after the store was opened or created, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0001!!!.
	 * @hidden
	 */
	public void setFilenames (String dataFilename, String keyFilename)
	throws InvalidStateException {
		
		// The file name is fixed once the store is opened or created. A null dataFilename falls
		// back to getFilename() later.
		if (opened) throw new InvalidStateException (InvalidStateException.FILE_ALREADY_OPEN);
		
		filename = dataFilename;
		crypt.setKeyFilename (keyFilename);
		
		loc.infoT ("setFilenames ()", "dataFilename set to \"" + dataFilename + "\"," +
			"keyFilename set to \"" + keyFilename + "\"");
			
	}
	
	
	/**
	 * Check whether a key dialog is required for this instance. We try to open the file.
	 * If it is missing or not encrypted, no key dialog is required. Otherwise a key dialog
	 * is required only if a key is required and the crypt object needs a key dialog.
	 * @return true if a key dialog is required, otherwise false. False also if no
	 * Secure Store file exists.
	 * @exception InvalidStateException If an invalid state occurs while opening the file.
	 * @exception FileIOException If an I/O exception occurs, <br>!!!i18n-Exception: security.class_secStoreFS_0011!!!.
	 * @exception FileInvalidException If the Secure Store file doesn't have a valid content, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0005!!!.
	 * @see #isKeyDialogRequired
	 * @hidden
	 */
	public boolean isKeyDialogRequiredForThisInstance()
	throws InvalidStateException, FileIOException, FileInvalidException {
		
		// Also fixes the filename for this instance on the first call. setFilenames() is still
		// allowed afterwards because opened stays false.
		if (filename == null) filename = getFilename ();
		
		try {
			
			// The store is opened only to read its encryption flag and is closed again at once.
			boolean encrypted = sh.openExistingStore(filename);
			sh.close();
			
			if (!encrypted) return false;
			
		} catch (FileMissingException ex) {
			// With no file there is nothing to decrypt, so no dialog is needed.
			return false;
		}
		
		// The dialog question is asked only for an encrypted store in an installation that needs a
		// key.
		if (!crypt.isKeyRequired()) return false;
		return crypt.isKeyDialogRequiredForThisInstance();
		
	}
	

	/**
	 * Write the record with the key VERSION_KEY.
	 * @exception InvalidStateException If an unexpected UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0016!!!, or if a ReservedKeyException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0029!!!, or if a DuplicateException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0034!!!.
	 */
	private void writeVersionRecord ()
	throws InvalidStateException {
	
		try {
			
			// The version is stored as raw UTF-8 without type enrichment or encryption.
			// openExistingStore() reads it in exactly this form.
			byte[] byteValue = SW_VERSION.getBytes("UTF-8");
			sh.insertPair(VERSION_KEY, byteValue);
				
		} catch (UnsupportedEncodingException ex) {
			throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, ex);
		} catch (ReservedKeyException ex) {
			throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, VERSION_KEY, ex);
		} catch (DuplicateException ex) {
			throw new InvalidStateException (InvalidStateException.DUPLICATE_VERSION_RECORD, VERSION_KEY, ex);
		}
		
	}
	
	
	/**
	 * Write the encrypted record with the key CHECK_KEY.
	 * @exception InvalidStateException If an unexpected UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0016!!!, or a NoEncryptionException, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0026!!!, or a ReservedKeyException, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0029!!!, or a DuplicateException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0033!!!.
	 * @exception FileIOException If an I/O exception occurs.
	 * @exception FileMissingException If the file is gone.
	 * @exception FileInvalidException If the file has an invalid format.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 */
	private void writeCheckRecord ()
	throws InvalidStateException, FileIOException, FileMissingException, FileInvalidException,
 	NoHashException, NoSIDException {
	
		try {
			
			// The check value is stored without type enrichment and encrypted under the current
			// key. openExistingStore() compares the decrypted bytes directly with CHECK_VALUE.
			byte[] byteValue = CHECK_VALUE.getBytes("UTF-8");
			byteValue = crypt.encrypt (byteValue);
			sh.insertPair(CHECK_KEY, byteValue);
				
		} catch (UnsupportedEncodingException ex) {
			throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, ex);
		} catch (NoEncryptionException ex) {
			throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
		} catch (ReservedKeyException ex) {
			throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, CHECK_KEY, ex);
		} catch (DuplicateException ex) {
			throw new InvalidStateException (InvalidStateException.DUPLICATE_CHECK_RECORD, CHECK_KEY, ex);
		}
		
	}


	/**
	 * Create a new, unencrypted Secure Store. The file is created immediately and the
	 * record with the version number is written.
	 * @exception InvalidStateException If writing the version record fails, see writeVersionRecord().
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileExistsException If the file already exists.
	 * @hidden
	 */
	public void createStoreWithoutEncryption ()
	throws InvalidStateException, FileIOException, FileExistsException {
			
		// The flag is set before the file is created, so writeVersionRecord() and later inserts
		// see an unencrypted store.
		encrypted = false;
	
		if (filename == null) filename = getFilename();
		sh.createNewStore (filename, false);
		
		writeVersionRecord();
		
		sh.flush();
		
		opened = true;
		fileVersion = SW_VERSION;
		loc.infoT ("createStoreWithoutEncryption ()", "Store without encryption created.");
		
	}
	
	
	/**
	 * Create a new, encrypted Secure Store with a key phrase. The file is created immediately and
	 * the record with the version number and the check record are written.
	 * @param keyPhrase Used for encryption.
	 * @param storeKey If true, the key is stored in the key file, otherwise it is only set for this session.
	 * @exception NoEncryptionException If encryption is not possible.
	 * @exception NoKeyRequiredException If a key phrase is not required in this installation.
	 * @exception InvalidStateException If writing the version or check record fails.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileExistsException If the file already exists.
	 * @exception FileMissingException If the file is gone.
	 * @exception FileInvalidException If the file has an invalid format.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden
	 */
	public void createStoreWithEncryption (String keyPhrase, boolean storeKey)
	throws InvalidStateException, FileIOException, FileMissingException, FileExistsException, 
	FileInvalidException, NoEncryptionException, NoKeyRequiredException, NoHashException, 
	NoSIDException {
		
		if (!crypt.isEncryptionPossible()) throw new NoEncryptionException(crypt.getRootCause());
		if (filename == null) filename = getFilename();
		
		// The key is set before the file is created. If storing the key fails, no data file is
		// left behind. The key of an existing store is not touched.
		if (new File (filename).exists()) throw new FileExistsException (filename);
		if (storeKey) crypt.setNewKeyInFile (keyPhrase, SW_VERSION);
		else crypt.setKeyForSession (keyPhrase);
		
		encrypted = true;
		// The version record must be written before the check record. The check record needs the
		// key set above.
		sh.createNewStore (filename, true);
		
		writeVersionRecord();
		writeCheckRecord();
		
		sh.flush();
		
		// opened is set only after both records are flushed, so a failed create leaves the
		// instance unusable for pair operations.
		opened = true;
		fileVersion = SW_VERSION;
		loc.infoT ("createStoreWithEncryption (" + STRING_TYPE + ")", "Store with encryption and key phrase created.");
		
	}
	
	
	/**
	 * Create a new, encrypted Secure Store without a key phrase. The file is created immediately and
	 * the record with the version number and the check record are written. This fails if a key
	 * is required in this installation.
	 * @exception NoEncryptionException If encryption is not possible.
	 * @exception InvalidStateException If writing the version or check record fails.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileMissingException If the file is gone.
	 * @exception KeyRequiredException If a key phrase is required in this installation.
	 * @exception FileExistsException If the file already exists.
	 * @exception FileInvalidException If the file has an invalid format.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden
	 */
	public void createStoreWithEncryption ()
	throws InvalidStateException, FileIOException, FileMissingException, FileExistsException, 
	FileInvalidException, NoEncryptionException, KeyRequiredException, NoHashException, 
	NoSIDException {
		
		if (!crypt.isEncryptionPossible()) throw new NoEncryptionException(crypt.getRootCause());
		// Without a key phrase this is only valid where the installation does not need a key.
		if (crypt.isKeyRequired()) throw new KeyRequiredException();
		if (filename == null) filename = getFilename();
		
		encrypted = true;
		sh.createNewStore(filename, true);
		
		writeVersionRecord();
		writeCheckRecord();
		
		sh.flush();
		
		opened = true;
		fileVersion = SW_VERSION;
		loc.infoT ("createStoreWithEncryption ()", "Store with encryption but without a key phrase created.");
		
	}
	
	
	/**
	 * Check whether the versions of the file and the software are compatible.
	 * The first 8 characters of the version numbers must be equal. If the file version
	 * is newer than the software version, only a warning is traced.
	 * @param fileVersion The version found in the Secure Store file.
	 * @exception FileInvalidException If the given version is shorter than 12 characters,
	 * <br>!!!i18n-Exception: security.class_secStoreFS_0050!!!, 
	 * or if the first 8 characters of the version numbers are not equal, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0036!!!. 
	 */
	private void checkCompatibility (String fileVersion)
	throws FileInvalidException {
		
		final String method = "checkCompatibility (" + STRING_TYPE + ")";
		loc.infoT (method, "File version = \""+ fileVersion + "\", " +
			"software version = \"" + SW_VERSION + "\".");
		
		if (fileVersion.length() < 12) {
			throw new FileInvalidException (FileInvalidException.VERSION_INVALID, filename, fileVersion);	
		}
		
		String v1 = fileVersion.substring (0, 8);
		String v2 = SW_VERSION.substring (0, 8);

		if (!v1.equals(v2))
			throw new FileInvalidException (FileInvalidException.VERSION_INCOMPATIBLE, filename, SW_VERSION, fileVersion);
		
		if (fileVersion.compareTo(SW_VERSION) > 0) {
			loc.warningT (method, "File version is newer than software version!");
		}


	}
	
	
	/**
	 * Open an existing Secure Store. This method reads the version record and checks
	 * compatibility; if the store is encrypted, the check record is decrypted to verify the key.
	 * This fails if the Secure Store is encrypted, but no encryption is possible now. 
	 * @exception InvalidStateException If a ReservedKeyException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0029!!!, 
	 * or if an unexpected UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0017!!!, 
	 * or if a NoEncryptionException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0026!!!.
	 * @exception FileIOException If an I/O problem occurs.
	 * @exception FileMissingException If the file is gone.
	 * @exception FileInvalidException If the file has an invalid format,
	 * or the VERSION_KEY is missing, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0035!!!, or the CHECK_KEY is missing, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0031!!!, or if the file version is not compatible, 
	 * see checkCompatibility().
	 * @exception NoEncryptionException If encryption is required but not possible.
	 * @exception WrongKeyException If an incorrect key phrase is given.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden
	 */
	public void openExistingStore ()
	throws InvalidStateException, FileIOException, FileMissingException, FileInvalidException,
	NoEncryptionException, WrongKeyException, NoHashException, NoSIDException {
		
		if (filename == null) filename = getFilename ();
			
		// Whether the store is encrypted is taken from the file itself, not from how this instance
		// was set up. The field is set even if the checks below fail.
		encrypted = sh.openExistingStore (filename);
		
		try {
			
			// The version record is never encrypted, so it can be read and checked before any key
			// is needed. A version mismatch is therefore reported even if the key is wrong.
			byte[] byteValue = sh.getValue(VERSION_KEY);
			
			fileVersion = new String (byteValue, "UTF-8");
	
			checkCompatibility (fileVersion);
				
		} catch (NotFoundException ex) {
			throw new FileInvalidException (FileInvalidException.VERSION_MISSING, filename, VERSION_KEY, ex);
		} catch (ReservedKeyException ex) {
			throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, VERSION_KEY, ex);
		} catch (UnsupportedEncodingException ex) {
			throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, ex);
		}
			
		if (encrypted) {
			
			// An encrypted file cannot be opened in a JVM without encryption support, even for
			// reading the unencrypted version record.
			if (!crypt.isEncryptionPossible()) throw new NoEncryptionException(crypt.getRootCause());
		
			try {
				
				byte[] byteValue = sh.getValue (CHECK_KEY);
				byteValue = crypt.decrypt (byteValue);
				
				String value = new String (byteValue, "UTF-8");
				// A wrong key can still give valid padding by chance, and then the plain text will
				// not match. The comparison with the fixed text catches that case.
				if (!value.equals(CHECK_VALUE)) throw new WrongKeyException ();
				
				loc.infoT ("openExistingStore ()", "Check record okay.");
				
			} catch (NotFoundException ex) {
				throw new FileInvalidException (FileInvalidException.CHECK_RECORD_NOT_FOUND, ex);
			} catch (ReservedKeyException ex) {
				throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, CHECK_KEY, ex);
			} catch (NoEncryptionException ex) {
				throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
			} catch (UnsupportedEncodingException ex) {
				throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, ex);
			} catch (InvalidStateException ex) {
				
				// A padding error during decryption means the key is wrong
				Throwable cause = ex.getCause ();
				// Decrypting with a wrong key usually fails on the padding check, which the crypt
				// layer wraps in an InvalidStateException. That case is reported as a wrong key
				// instead of an internal error. Any other cause is passed on unchanged.
				if (cause instanceof BadPaddingException) {
					throw new WrongKeyException (ex);
				} else {
					throw ex;
				}
				
			}
			
		}
		
		// Set only after the version and, if encrypted, the check record have passed. Any failure
		// above leaves the instance unopened, and all pair operations keep rejecting it.
		opened = true;
		loc.infoT ("openExistingStore ()", "Existing store opened.");
		
	}
	
	
	/**
	 * Open an existing Secure Store with a given key phrase. For docu, see openExistingStore().
	 * @exception NoKeyRequiredException If a key phrase is not required in this installation.
	 * @hidden
	 */
	public void openExistingStore (String keyPhrase)
	throws InvalidStateException, FileIOException, FileMissingException, FileInvalidException, 
	NoEncryptionException, WrongKeyException, NoHashException, NoSIDException, NoKeyRequiredException {
		
		// The session key must be in place before opening, because openExistingStore() decrypts
		// the check record with it.
		crypt.setKeyForSession (keyPhrase);
		this.openExistingStore();
		
	}
	
	
	/**
	 * Check whether the file is encrypted. Can only be used after the file
	 * was opened or created.
	 * @return true if the file is encrypted, false if not.
	 * @exception InvalidStateException If the file has not been opened before, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0015!!!.
	 * @hidden
	 */
	public boolean isEncrypted()
	throws InvalidStateException {
		
		// Until a create or open succeeds, the encrypted field means nothing, so reading it is
		// refused.
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		return encrypted;
		
	}
	
	
	/**
	 * Enrich a String with type, length and padding to be stored into the Secure Store.
	 * @param value The String to be enriched and stored.
	 * @return The enriched String.
	 */
	private String enrichString (String value) {
		
		int length = value.length ();
		// The padding is always between 1 and 20 '$' characters, so value plus padding ends on the
		// next multiple of 20 characters. For example, length 6 gives 20 - 6 = 14 and length 20
		// gives 20 - 0 = 20. A value whose length is already a multiple of 20 gets a full extra
		// block, never none.
		int padLength = PADDING_LENGTH - length%PADDING_LENGTH;
		
		if (padLength == 0) padLength = PADDING_LENGTH;
		
		StringBuffer sb = new StringBuffer ();
		for (int index=0; index<padLength; index++) sb.append ("$");

		// For "secret" this gives "java.lang.String|6|secret$$$$$$$$$$$$$$". The length field
		// counts UTF-16 chars, as String.length() does, and getStringPayload cuts by that same
		// char count after decoding.
		return STRING_TYPE + DELIMITER + value.length() + DELIMITER + value + sb.toString();
		
	}
	
	
	/**
	 * Insert a key/value pair into the Secure Store. The file has to be opened
	 * or created before. A flush is done afterwards.
	 * @param key The key to insert.
	 * @param value The value to insert.
	 * @exception InvalidStateException If the file has not been opened before, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0015!!!, 
	 * or if an unexpected UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0016!!!, 
	 * or if an NoEncryptionException occurs, <br>!!!i18n-Exception: security.class_secStoreFS_0026!!!.
	 * @exception ReservedKeyException If a reserved key is inserted.
	 * @exception DuplicateException If the key already exists in the Secure Store.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileMissingException If the file is gone.
	 * @exception FileInvalidException If the file has an invalid format.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden 
	 */
	public void insertPair (String key, String value)
	throws InvalidStateException, ReservedKeyException, DuplicateException, FileIOException, 
	FileMissingException, FileInvalidException, NoSIDException, NoHashException {
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		// Keys starting with "$internal/" hold the version and check records, so callers can never
		// write, change, delete or read them.
		if (key.startsWith(RESERVED_PREFIX)) throw new ReservedKeyException (key);
		
		// User values are always enriched before encryption, so the type prefix is only visible
		// after decryption.
		String enrichedValue = enrichString (value);
		byte[] byteValue = null;
		try {
			byteValue = enrichedValue.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, ex);
		}
		
		// Depends on the flag set by create or open. Values in an encrypted store must always pass
		// through crypt.encrypt.
		if (encrypted) {
			try {
				byteValue = crypt.encrypt (byteValue);
			} catch (NoEncryptionException ex) {
				throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
			}
		}
		
		sh.insertPair (key, byteValue);
		
		// Every single insert is written to the file at once. There is no batching across calls.
		sh.flush();
		
	}
	
	
	/**
	 * Update a key/value pair in the Secure Store. The file has to be opened or 
	 * created before. A flush is done afterwards.
	 * @param key The key to find.
	 * @param value The new value of this key/value pair.
	 * @exception InvalidStateException If the file has not been opened before, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0015!!!, 
	 * or if an unexpected UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0016!!!, 
	 * or if an NoEncryptionException occurs, <br>!!!i18n-Exception: security.class_secStoreFS_0026!!!.
	 * @exception ReservedKeyException If a reserved key is updated.
	 * @exception NotFoundException If the key is not found in the Secure Store.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileMissingException If the file is gone.
	 * @exception FileInvalidException If the file has an invalid format.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden 
	 */
	public void updatePair (String key, String value)
	throws InvalidStateException, ReservedKeyException, NotFoundException, FileIOException, 
	FileMissingException, FileInvalidException, NoSIDException, NoHashException {
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		if (key.startsWith(RESERVED_PREFIX)) throw new ReservedKeyException (key);
		
		String enrichedValue = enrichString (value);
		byte[] byteValue = null;
		try {
			byteValue = enrichedValue.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_TO_UTF8, ex);
		}
		
		if (encrypted) {
			try {
				byteValue = crypt.encrypt (byteValue);
			} catch (NoEncryptionException ex) {
				throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
			}
		}
		
		// Fails with NotFoundException if the key is not already present; this method never adds a
		// new pair.
		sh.updatePair (key, byteValue);
		
		sh.flush();
		
	}
	
	
	/**
	 * Delete a key/value pair in the Secure Store. The file has to be opened
	 * or created before. A flush is done afterwards.
	 * @param key The key to delete, reserved keys (ones beginning with RESERVED_PREFIX)
	 * cannot be deleted.
	 * @exception InvalidStateException If the file has not been opened before, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0015!!!.
	 * @exception ReservedKeyException If a reserved key is deleted.
	 * @exception NotFoundException If the key is not found in the Secure Store.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @hidden
	 */
	public void deletePair (String key)
	throws InvalidStateException, ReservedKeyException, NotFoundException, FileIOException, 
	NoHashException {
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		// Deleting needs no key, so it works on an encrypted store without decrypting anything.
		if (key.startsWith(RESERVED_PREFIX)) throw new ReservedKeyException (key);
		
		sh.deletePair (key);
		
		sh.flush();
		
	}
	
	
	/**
	 * Get the type of an unencrypted (or already decrypted) value taken from the Secure Store file.
	 * @param key The key.
	 * @param value The value requested to find the type from.
	 * @return The type, i.e. the bytes of the value up to but not including
	 * the first delimiter.
	 * @exception FileInvalidException If no delimiter can be found in the value or the type is empty, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0037!!!.
	 * @exception InvalidStateException If an UnsupportedEncodingException occurs, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0017!!!.  
	 */
	private String getValueType (String key, byte[] value)
	throws FileInvalidException, InvalidStateException {
			
		// Scans raw bytes for 0x7c. In UTF-8 every byte of a multi-byte character is 0x80 or
		// higher, so the byte '|' can only be a real '|' character.
		int index = 0;
		while (index < value.length && value[index] != BYTE_DELIMITER) index++;
		
		// Rejects both a missing delimiter and an empty type (delimiter at index 0).
		if (index < value.length && index != 0) {
		
			try {
				return new String (value, 0, index, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, ex);
			}
			
		} else {
			throw new FileInvalidException (FileInvalidException.TYPE_INFO_MISSING, filename, key);
		}
		
	}
	
	
	/**
	 * Get the real String value. The caller has to check with getValueType()
	 * before calling this method.
	 * @param key The key.
	 * @param value The value in String format.
	 * @return The String.
	 * @exception FileInvalidException If the delimiter after the STRING_TYPE is missing, <br> 
	 * !!!i18n-Exception: security.class_secStoreFS_0040!!!,
	 * or if the second delimiter is missing, <br>!!!i18n-Exception: security.class_secStoreFS_0041!!!, or
	 * if the string length cannot be parsed, <br>!!!i18n-Exception: security.class_secStoreFS_0042!!!.
	 * @exception InvalidStateException If the value doesn't start with the STRING_TYPE, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0039!!!.
	 */
	private String getStringPayload (String key, String value)
	throws FileInvalidException, InvalidStateException {
		
		// Check basic format
		if (value.startsWith(STRING_TYPE)) {
		
			int delimiterIndex = STRING_TYPE.length ();
			
			// The type must be followed at once by the delimiter at index 16 (the length of
			// "java.lang.String"); anything else there is a malformed record.
			if (value.charAt(delimiterIndex) != DELIMITER) {
				throw new FileInvalidException (FileInvalidException.DELIMITER_1_MISSING, filename, key);
			}
			String restValue = value.substring (delimiterIndex+1);
			
			// The first delimiter after the type ends the digits of the length field, so a '|'
			// inside the payload itself cannot be mistaken for it.
			delimiterIndex = restValue.indexOf (DELIMITER);
			if (delimiterIndex < 0) {
				throw new FileInvalidException (FileInvalidException.DELIMITER_2_MISSING, filename, key);
			}
			String lengthString = restValue.substring (0, delimiterIndex);
			
			int length = 0;
			try {
				length = Integer.parseInt(lengthString);
			} catch (NumberFormatException ex) {
				throw new FileInvalidException (FileInvalidException.ILLEGAL_LENGTH, filename, key, lengthString);
			}
	
			restValue = restValue.substring (delimiterIndex+1);
			
			// Cut off the padding
			if (restValue.length() > length) restValue = restValue.substring (0, length);
			
			return restValue;
			
		} else {
			throw new InvalidStateException (InvalidStateException.SHOULD_BE_A_STRING, key);
		}
		
	}
	
	
	/**
	* Get a value from the Secure Store for a given key. The file has to be opened or
	* created before. The value returned is just the one the caller put in. 
	* @param key The key.
	* @return The value for the given key.
	* @exception InvalidStateException If the file has not been opened before, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0015!!!, 
	* or if an UnsupportedEncodingException occurs, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0017!!!,
	* or if a NoEncryptionException occurs in decryption, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0026!!!.
	* @exception ReservedKeyException If you are trying to get a reserved key.
	* @exception NotFoundException If no key/value pair with the given key was found.
	* @exception FileIOException If an I/O error occurs.
	* @exception FileMissingException If the file is gone.
	* @exception FileInvalidException If the value has no valid format, e.g. the first delimiter is missing, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0037!!!, or the value is not a String, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0038!!!.
	* @exception NoHashException If a hash algorithm is not available.
	* @exception NoSIDException If no SID could be found to obtain the encryption key.
	* @hidden
	*/
	public String getStringValue (String key)
	throws InvalidStateException, ReservedKeyException, NotFoundException, FileIOException, 
	FileMissingException, FileInvalidException, NoSIDException, NoHashException {
	
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		// The internal records use a different layout, without type enrichment, and would not
		// parse as a String value.
		if (key.startsWith(RESERVED_PREFIX)) throw new ReservedKeyException (key);
		
		byte[] byteValue = sh.getValue (key);
		
		if (encrypted) {
			
			try {
				byteValue = crypt.decrypt (byteValue);
			} catch (NoEncryptionException ex) {
				throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
			}
			
		}
		
		String type = getValueType (key, byteValue);
				
		String value = null;
		
		if (type.equals(STRING_TYPE)) {
		
			try {
				value = new String (byteValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new InvalidStateException (InvalidStateException.INVALID_CONVERSION_FROM_UTF8, ex);
			}
			
			return getStringPayload (key, value);
				
		} else throw new FileInvalidException (FileInvalidException.NOT_A_STRING, filename, key, type);
		
	}
	
	
	/**
	* Get a Properties object containing all String values of the Secure Store, except
	* those with reserved keys. The file has to be opened or created before. The returned
	* object is not kept up-to-date with the Secure Store file; call this method again to get
	* the newest data.
	* @return The Properties object holding the key/value pairs.
	* @exception InvalidStateException If the file has not been opened before, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0015!!!, or
	* if an UnsupportedEncodingException occurs, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0017!!!,
	* or if a NoEncryptionException occurs in decryption, <br>
	* !!!i18n-Exception: security.class_secStoreFS_0026!!!.
	* @exception FileIOException If an I/O error occurs.
	* @exception FileMissingException If the file is gone.
	* @exception FileInvalidException If a value has no valid format, see getValueType() and getStringPayload().
	* @exception NoHashException If a hash algorithm is not available.
	* @exception NoSIDException If no SID could be found to obtain the encryption key.
	* @hidden
	*/
	public Properties getStringPairs()
	throws InvalidStateException, FileIOException, FileMissingException, FileInvalidException, 
	NoSIDException, NoHashException {
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		
		Hashtable ht = sh.getPairs();
		Properties p = new Properties();
		
		Enumeration keys = ht.keys();
		while (keys.hasMoreElements()) {
			
			String key = (String) keys.nextElement();
			
			// Reserved keys are skipped before decryption, so the plain-text version record is
			// never passed to decrypt.
			if (!key.startsWith(RESERVED_PREFIX)) {	
			
				byte[] byteValue = (byte[]) ht.get(key);
				
				if (encrypted) {
					try {
						byteValue = crypt.decrypt (byteValue);
					} catch (NoEncryptionException ex) {
						throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
					}
				}
				
				// One malformed value makes the whole call fail. No partial result is returned.
				String type = getValueType (key, byteValue);
		
				String value = null;
		
				if (type.equals(STRING_TYPE)) {
				
					try {
						value = new String (byteValue, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						throw new InvalidStateException
							(InvalidStateException.INVALID_CONVERSION_FROM_UTF8, ex);
					}
			
					String payload = getStringPayload (key, value);
					p.put (key, payload);
						
				} // values of other types are skipped
				
			}
			
		}

		return p;
		
	}
	
	
	/**
	 * Migrate an unencrypted Secure Store in the file system to an encrypted one. 
	 * The store has to be opened before. A backup copy of the data file is created
	 * first and deleted after a successful migration.
	 * @param keyPhrase Used for encryption.
	 * @param storeKey If true, the key is stored in the key file, otherwise it is only set for this session.
	 * @exception InvalidStateException If the file has not been opened before, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0015!!!, or if the store is already encrypted, <br>
	 * !!!i18n-Exception: security.class_secStoreFS_0023!!!, or if encrypting or updating a pair fails.
	 * @exception NoEncryptionException If encryption is not possible.
	 * @exception NoKeyRequiredException If a key phrase is not required in this installation.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileMissingException If the file doesn't exist.
	 * @exception FileInvalidException If the Secure Store file is somehow invalid.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden
	 */
	public void migrateUnencrypted2Encrypted (String keyPhrase, boolean storeKey) 
	throws InvalidStateException, NoEncryptionException, NoKeyRequiredException, FileIOException, 
	FileMissingException, FileInvalidException, NoHashException, NoSIDException {
		
		final String method = "migrateUnencrypted2Encrypted (" + STRING_TYPE + ")";
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
		if (!crypt.isEncryptionPossible()) throw new NoEncryptionException(crypt.getRootCause());
		if (!crypt.isKeyRequired()) throw new NoKeyRequiredException(crypt.getRootCause());
		if (encrypted) throw new InvalidStateException (InvalidStateException.ALREADY_ENCRYPTED);
		
		// Writes pending changes first so that the backup copy matches what is in memory.
		sh.flush();

		// The backup is deleted only after a successful migration. If any step below throws, the
		// backup file stays on disk.
		String backupFilename = sh.createCopy();
		
		cat.info (loc, method, "security.class_secStoreFS_1000", new Object[] {filename, backupFilename},
		 	"Secure Store file \"{0}\" backed up to \"{1}\".");

		// The pairs are read while the store is still unencrypted, before the new key is set.
		Hashtable ht_old = sh.getPairs();

		///////////////////////////////////////////////////////////////////////////////
		// Set keys
		///////////////////////////////////////////////////////////////////////////////
		
		if (storeKey) crypt.setNewKeyInFile (keyPhrase, SW_VERSION);
		else crypt.setKeyForSession (keyPhrase);
		
		///////////////////////////////////////////////////////////////////////////////
		// Encrypt all but the version entry (VERSION_KEY) and write the new file
		///////////////////////////////////////////////////////////////////////////////
		
		Enumeration keys = ht_old.keys();
		while (keys.hasMoreElements()) {
			
			String key = (String) keys.nextElement();
			// The version record stays plain text in an encrypted store. openExistingStore() reads
			// it before it decrypts anything, so it must be skipped here.
			if (!key.equals(VERSION_KEY)) {
				
				byte[] byteValue = (byte[]) ht_old.get(key);
				
				try {
					byteValue = crypt.encrypt (byteValue);
				} catch (NoEncryptionException ex) {
					throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
				}
				
				try {
					sh.updatePair (key, byteValue);
				} catch (NotFoundException ex) {
					throw new InvalidStateException (InvalidStateException.NOT_FOUND_UNEXPECTED, key, ex);
				} catch (ReservedKeyException ex) {
					throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, key, ex);
				}
				
			}
			
		}
		
		// The file header is switched to encrypted only after every value has been re-encrypted.
		// The check record is then written under the new key, so a later open can verify the key.
		sh.markEncrypted();
		encrypted = true;
		writeCheckRecord();
		
		sh.flush();
		
		///////////////////////////////////////////////////////////////////////////////
		// Delete backup
		///////////////////////////////////////////////////////////////////////////////
		
		cat.info (loc, method, "security.class_secStoreFS_1006",
			"Migration of the Secure Store to encryption done.");
		
		// An exception from here on does not mean the migration failed: the store is already
		// encrypted and flushed, and only removing the backup went wrong.
		try {
			
			sh.deleteCopy (backupFilename);
			
			cat.info (loc, method, "security.class_secStoreFS_1003", new Object[] {backupFilename},
			 	"Backup file \"{0}\" deleted.");
				
		} catch (FileMissingException ex) {
				
				cat.error (loc, method, "security.class_secStoreFS_1004", new Object[] {backupFilename},
					"Could not delete backup file \"{0}\", file does not exist any more.");
				throw ex;
					
		} catch (FileIOException ex) {
				
			cat.error (loc, method, "security.class_secStoreFS_1005", new Object[] {backupFilename},
				"Could not delete backup file \"{0}\".");
				throw ex;
				
		}

	}
	
	
	/**
	 * Migrate the encryption key of an encrypted Secure Store in the file system.
	 * The store has to be opened before. Backup copies of the data file and, if it is
	 * used, the key file are created first. All values are decrypted with the old key,
	 * the new key is set and the values are encrypted again with the new key. The
	 * backups are deleted afterwards.
	 * @param newKeyPhrase The new key phrase.
	 * @param storeKey If true, the new key is stored in the key file, otherwise it is only set for this session.
	 * @exception InvalidStateException If the file has not been opened before, <br>!!!i18n-Exception: security.class_secStoreFS_0015!!!, 
	 * or if the store is not encrypted, <br>!!!i18n-Exception: security.class_secStoreFS_0024!!!,
	 * or if decrypting, encrypting or updating a pair fails.
	 * @exception NoEncryptionException If encryption is not possible.
	 * @exception NoKeyRequiredException If a key phrase is not required in this installation.
	 * @exception FileMissingException If a file doesn't exist.
	 * @exception FileIOException If an I/O error occurs.
	 * @exception FileInvalidException If the Secure Store file is somehow invalid.
	 * @exception NoHashException If a hash algorithm is not available.
	 * @exception NoSIDException If no SID could be found to obtain the encryption key.
	 * @hidden
	 * @see #migrateUnencrypted2Encrypted
	 */
	public void migrateEncryptionKey (String newKeyPhrase, boolean storeKey) 
	throws InvalidStateException, NoEncryptionException, NoKeyRequiredException, FileMissingException, 
	FileIOException, FileInvalidException, NoHashException, NoSIDException {
		
		final String method = "migrateEncryptionKey (" + STRING_TYPE + ", boolean)";
		
		if (!opened) throw new InvalidStateException (InvalidStateException.STORE_NOT_OPEN);
				
		if (!crypt.isEncryptionPossible()) throw new NoEncryptionException(crypt.getRootCause());
		if (!crypt.isKeyRequired()) throw new NoKeyRequiredException(crypt.getRootCause());
		if (!encrypted) throw new InvalidStateException (InvalidStateException.NOT_ENCRYPTED_YET);

		// Writes pending changes first so that the backup copy matches what is in memory.
		sh.flush();

		String backupFilename = sh.createCopy();
		
		cat.info (loc, method, "security.class_secStoreFS_1000", new Object[] {filename, backupFilename},
			"Secure Store file \"{0}\" backed up to \"{1}\".");

		String backupKeyFilename;
		
		// A key backup is made only when a key is needed and is read from the key file without a
		// dialog. With a dialog there is no key file to copy.
		if (crypt.isKeyRequired() && !crypt.isKeyDialogRequiredForThisInstance()) {
		
			backupKeyFilename = crypt.createKeyCopy ();
			cat.info (loc, method, "security.class_secStoreFS_1001", new Object[] {backupKeyFilename},
				"Key file of the Secure Store backed up to \"{0}\".");
				
		} else {
		
			backupKeyFilename = null;
			cat.info (loc, method, "security.class_secStoreFS_1007",
				"Key file of the Secure Store doesn't have to be backed up.");
				
		}
		
		///////////////////////////////////////////////////////////////////////////////
		// Get plain text values
		///////////////////////////////////////////////////////////////////////////////
		
		Hashtable ht_old = sh.getPairs();
		
		// Every value except the version record is decrypted with the old key, including the check
		// record. All of this must finish before the key is changed, or the old values could no
		// longer be read.
		Enumeration keys = ht_old.keys();
		while (keys.hasMoreElements()) {
			
			String key = (String) keys.nextElement();
			if (!key.equals(VERSION_KEY)) {
				
				byte[] byteValue = (byte[]) ht_old.get(key);
				
				try {
					byteValue = crypt.decrypt (byteValue);
				} catch (NoEncryptionException ex) {
					throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
				}
	
				// Replaces the value of a key that is already there, so the set of keys does not
				// change while they are being enumerated.
				ht_old.put (key, byteValue);
				
			}
			
		}

		///////////////////////////////////////////////////////////////////////////////
		// Set keys
		///////////////////////////////////////////////////////////////////////////////
		
		if (crypt.isKeyDialogRequiredForThisInstance()) {
			// A key that used to come from a dialog has no key file yet, so a new one is written.
			// Otherwise the existing key file is updated, or deleted if the new key is only for
			// the session, so that the key dialog asks for it from now on.
			if (storeKey) crypt.setNewKeyInFile (newKeyPhrase, SW_VERSION);
			else crypt.setKeyForSession (newKeyPhrase);
		} else {
			if (storeKey) crypt.updateKeyInFile (newKeyPhrase, SW_VERSION);
			else {
				crypt.deleteKeyFile ();
				crypt.setKeyForSession (newKeyPhrase);
			}
		}
		
		///////////////////////////////////////////////////////////////////////////////
		// Encrypt stuff again and rewrite file
		///////////////////////////////////////////////////////////////////////////////
		
		keys = ht_old.keys();
		// The check record is re-encrypted too, so the store opens with the new key phrase.
		while (keys.hasMoreElements()) {
			
			String key = (String) keys.nextElement();
			if (!key.equals(VERSION_KEY)) {
				
				byte[] byteValue = (byte[]) ht_old.get(key);
				
				try {
					byteValue = crypt.encrypt (byteValue);
				} catch (NoEncryptionException ex) {
					throw new InvalidStateException (InvalidStateException.NO_ENCRYPTION, ex);
				}
				
				try {
					sh.updatePair (key, byteValue);
				} catch (NotFoundException ex) {
					throw new InvalidStateException (InvalidStateException.NOT_FOUND_UNEXPECTED, key, ex);
				} catch (ReservedKeyException ex) {
					throw new InvalidStateException (InvalidStateException.SHOULD_NOT_BE_RESERVED, key, ex);
				}
				
			}
			
		}
		
		sh.flush();
		
		///////////////////////////////////////////////////////////////////////////////
		// Delete backup
		///////////////////////////////////////////////////////////////////////////////
		
		cat.info (loc, method, "security.class_secStoreFS_1002", "Migration of the Secure Store to new key phrase done.");
			
		// Don't throw them immediately so that the key backup is still deleted.
		FileMissingException toBeThrownFME = null;
		FileIOException toBeThrownFIOE = null;
			
		// The store has already been migrated and flushed at this point. The errors below are only
		// about removing backups.
		try {
			
			sh.deleteCopy (backupFilename);
			
			cat.info (loc, method, "security.class_secStoreFS_1003", new Object[] {backupFilename},
				"Backup file \"{0}\" deleted.");
				
		} catch (FileMissingException ex) {
			
			cat.error (loc, method, "security.class_secStoreFS_1004", new Object[] {backupFilename},
				"Could not delete backup file \"{0}\", file does not exist any more.");
			toBeThrownFME = ex;
			
		} catch (FileIOException ex) {
			
			cat.error (loc, method, "security.class_secStoreFS_1005", new Object[] {backupFilename},
				"Could not delete backup file \"{0}\".");
			toBeThrownFIOE = ex;
			
		}
		
		// The key backup exists only if one was made above.
		if (backupKeyFilename != null) {
		
			try {
				
				crypt.deleteKeyCopy (backupKeyFilename);
				
				cat.info (loc, method, "security.class_secStoreFS_1003", new Object[] {backupKeyFilename},
					"Backup file \"{0}\" deleted.");
					
			} catch (FileMissingException ex) {
				
				cat.error (loc, method, "security.class_secStoreFS_1004", new Object[] {backupKeyFilename},
					"Could not delete backup file \"{0}\", file does not exist any more.");
				// If both deletions fail, the error about the data backup is thrown in preference
				// to the one about the key backup.
				if (toBeThrownFME != null) throw toBeThrownFME;
				if (toBeThrownFIOE != null) throw toBeThrownFIOE;
				throw ex;
					
			} catch (FileIOException ex) {
				
				cat.error (loc, method, "security.class_secStoreFS_1005", new Object[] {backupKeyFilename},
					"Could not delete backup file \"{0}\".");
				if (toBeThrownFME != null) throw toBeThrownFME;
				if (toBeThrownFIOE != null) throw toBeThrownFIOE;
				throw ex;
					
			} catch (NoKeyRequiredException ex) {
				
				cat.error (loc, method, "security.class_secStoreFS_1005", new Object[] {backupKeyFilename},
					"Could not delete backup file \"{0}\".");
				if (toBeThrownFME != null) throw toBeThrownFME;
				if (toBeThrownFIOE != null) throw toBeThrownFIOE;
				throw ex;
					
			}
			
		}
		
	}
	
	
	/**
	 * Generate a random key with the default encryption algorithm.
	 * @return The key in a byte array.
	 * @exception SecStoreFSException If the key cannot be generated.
	 * @hidden
	 */
	public byte[] generateKey()
	throws SecStoreFSException {
		return crypt.generateKey();
	}
	
	
	/**
	 * Encrypt a String with the given key, which has to be encoded as a byte array.
	 * The return value is Base 64 encoded.
	 * @param stringToEncrypt The String to encrypt.
	 * @param keyInBytes The key.
	 * @return The encrypted String.
	 * @exception SecStoreFSException If the encryption fails.
	 * @hidden
	 */
	public String encryptString (String stringToEncrypt, byte[] keyInBytes)
	throws SecStoreFSException {
		
		// No type enrichment here, the value is not stored in the file
		byte[] value = stringToEncrypt.getBytes();
		// Both this method and decryptString use the platform default charset. Non-ASCII text
		// round-trips only if both sides use the same default.
		value = crypt.encryptByteArray (value, keyInBytes);
		
		return new String (Util.Base64Encode (value));
		
	}
	
	
	/**
	 * Decrypt a Base 64 encoded String with the given key, which has to be encoded as a byte array.
	 * @param stringToDecrypt The String to decrypt.
	 * @param keyInBytes The key.
	 * @return The decrypted String.
	 * @exception SecStoreFSException If the decryption fails or the input is not Base 64 encoded.
	 * @hidden
	 */
	public String decryptString (String stringToDecrypt, byte[] keyInBytes)
	throws SecStoreFSException {
		
		// No type enrichment here, the value is not taken from the file
		byte[] value = stringToDecrypt.getBytes();

		try {
			
			// Malformed Base 64 input is reported as SecStoreFSException. Decryption failures come
			// from the crypt layer.
			value = Util.Base64Decode (value);
		
			value = crypt.decryptByteArray (value, keyInBytes);
		
			return new String (value);
			
		} catch (Base64Exception e) {
		
			throw new SecStoreFSException (e);
			
		}
		
	}
	
	
}
