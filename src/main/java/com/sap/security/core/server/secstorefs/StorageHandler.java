package com.sap.security.core.server.secstorefs;

import iaik.utils.Base64Exception;
import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

// Class for maintaining the file structure.
class StorageHandler {
    
    // The header line to be inserted into files.
    private static final String FILEHEADER =      "SAP Secure Store file - Don't edit this file manually!";
    
    // The prefix and suffix used for backup files.
    private static final String BACKUP_PREFIX =   "Copy";
    private static final String BACKUP_SUFFIX =   ".bak";
    
    // The keyword used for the mode flag.
    private static final String MARKER_NAME =     "$internal/mode";
    // The mode flag's value for insecure stores.
    private static final String MARKER_INSECURE = "Not encrypted";
                                                 
    // The mode flag's value for secure stores.     
    private static final String MARKER_SECURE =   "encrypted";
                                                 
    // Encodes a byte array as a Base 64 encoded string.
    private static String base64Encode(byte data[]) throws InvalidStateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64os = new Base64OutputStream(baos);
        String valueString;
        try {
            b64os.write(data, 0, data.length);
            // Flushing before reading the buffer makes the encoded bytes still held by the encoder
            // reach the byte stream.
            b64os.flush();
            // The Base64 alphabet is ASCII, so decoding the buffer as UTF-8 returns the same
            // characters.
            valueString = baos.toString("UTF-8");
        }
        catch (IOException ex) {
            throw new InvalidStateException(InvalidStateException.BASE64_ENCODE, ex);
        }
        return valueString;
    }
    
    // Decode a byte array from a Base 64 encoded string.
    // The data is read in chunks of BUFFER_SIZE bytes, which are then assembled into a single array.
    private static byte[] base64Decode(final String b64encoding) throws InvalidStateException {
        // Initialize the buffer size in case we need to copy and/or base-64 decode data.
        final int BUFFER_SIZE = 1000;
        // Wrap a Base64InputStream around the input string.
        ByteArrayInputStream bais = new ByteArrayInputStream(b64encoding.getBytes());
        Base64InputStream b64is = new Base64InputStream(bais);
        // Declare data structures for assembling the output.
        Vector chunks = new Vector();
        int totalLength = 0;
        // Declare the input buffer and how many bytes it contains.
        byte chunk[];
        try {
            chunk = new byte[BUFFER_SIZE];
            int lengthThisChunk = b64is.readNBytes(chunk, 0, chunk.length);
            // readNBytes fills the chunk unless the stream ends, so a full chunk is kept whole and
            // a short one ends the loop; only a partial final chunk needs trimming.
            while (lengthThisChunk == BUFFER_SIZE) {
                chunks.addElement(chunk);
                totalLength += lengthThisChunk;
                chunk = new byte[BUFFER_SIZE];
                lengthThisChunk = b64is.readNBytes(chunk, 0, chunk.length);
            }
            // Zero means nothing more was read, so an empty encoding yields an empty array rather
            // than a failure.
            if (lengthThisChunk > 0) {
                byte lastChunk[] = new byte[lengthThisChunk];
                System.arraycopy(chunk, 0, lastChunk, 0, lengthThisChunk);
                chunks.addElement(lastChunk);
                totalLength += lengthThisChunk;
            }
            b64is.close();
        }
        catch (Base64Exception ex) {
            throw new InvalidStateException(InvalidStateException.BASE64_INVALID_DATA, ex);
        }
        catch (IOException ex) {
            throw new InvalidStateException(InvalidStateException.BASE64_DECODE, ex);
        }
        // The total is known only after all chunks are read, so the result is assembled in a
        // second pass. For example, 2500 decoded bytes give chunks of 1000, 1000 and 500, copied
        // at offsets 0, 1000 and 2000.
        byte array[] = new byte[totalLength];
        int arrayIndex = 0;
        for (int chunkIndex = 0; chunkIndex < chunks.size(); ++chunkIndex) {
            chunk = (byte[])chunks.elementAt(chunkIndex);
            System.arraycopy(chunk, 0, array, arrayIndex, chunk.length);
            arrayIndex += chunk.length;
        }
        // Return the decoded bytes.
        return array;
    }
    
    // Variables for storing the actual state of the instance.
    private boolean     opened         = false;
    private boolean     modified;
    private String      filename       = null;
    private File        file;
    private Properties  contents;
    
    // We now implement all the facilities.  In each case, we first verify the state, perform the operation and
    // update the state.
    
    // Creates a new file.  Make sure the file doesn't exist.
    void createNewStore(String filename, boolean secure) throws InvalidStateException, FileIOException, FileExistsException {
        if (opened) {
            throw new InvalidStateException(InvalidStateException.FILE_ALREADY_OPEN, filename);
        }
        // The file is checked for existence and then written in separate steps, so a file created
        // in between is overwritten.
        file = new File(filename);
        if (file.exists()) {
            throw new FileExistsException(filename);
        }
        // Initialize the contents to contain just the mode flag.
        contents = new Properties();
        if (secure) {
            contents.setProperty(MARKER_NAME, MARKER_SECURE);
        }
        else {
            contents.setProperty(MARKER_NAME, MARKER_INSECURE);
        }
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            contents.store(fos, FILEHEADER);
        }
        catch (IOException ex) {
            throw new FileIOException(filename, ex);
        }
        // State changes only after the header and mode flag are written, so a failed create leaves
        // the handler closed and reusable.
        opened   = true;
        modified = false;
        this.filename = filename;
    }
    
    // Opens an existing file.  Make sure the file does exist.  Determine the mode, Secure Store or Auto-Login Store
    // from the mode flag.
    boolean openExistingStore(String filename) throws InvalidStateException, FileIOException, FileMissingException, FileInvalidException {
        if (opened) {
            throw new InvalidStateException(InvalidStateException.FILE_ALREADY_OPEN, filename);
        }
        file = new File(filename);
        if (!file.exists()) {
            throw new FileMissingException(filename);
        }
        // Load the contents.
        contents = new Properties();
        try (FileInputStream fis = new FileInputStream(filename)) {
            contents.load(fis);
        }
        catch (IOException ex) {
            throw new FileIOException(filename, ex);
        }
        // Determine the mode.
        String value = contents.getProperty(MARKER_NAME);
        if (value == null) {
            throw new FileInvalidException(FileInvalidException.MARKER_MISSING, filename, MARKER_NAME);
        }
        boolean secure;
        if (value.equals(MARKER_SECURE)) {
            secure = true;
        }
        else if (value.equals(MARKER_INSECURE)) {
            secure = false;
        }
        else {
            throw new FileInvalidException(FileInvalidException.MARKER_BAD_VALUE, filename, MARKER_NAME, value);
        }
        // The handler is marked open only after the mode is verified, so no later call sees a
        // store with an unknown mode.
        opened   = true;
        modified = false;
        this.filename   = filename;
        return secure;
    }
    
    // Marks an open Auto-Login Store to be Secure Store.
    void markEncrypted() throws InvalidStateException, FileInvalidException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Verify the mode flag.
        String value = contents.getProperty(MARKER_NAME);
        if (value == null) {
            throw new FileInvalidException(FileInvalidException.MARKER_MISSING, filename, MARKER_NAME);
        }
        // Only the insecure-to-secure change is made; a store already marked secure is left
        // unmodified and not rewritten on flush.
        if (value.equals(MARKER_INSECURE)) {
            contents.setProperty(MARKER_NAME, MARKER_SECURE);
            modified = true;
        }
        else if (!value.equals(MARKER_SECURE)) {
            throw new FileInvalidException(FileInvalidException.MARKER_BAD_VALUE, filename, MARKER_NAME, value);
        }
    }
    
    // Inserts a new entry.
    void insertPair(String key, byte value[]) throws InvalidStateException, ReservedKeyException, DuplicateException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Check whether or not the key is reserved.  (If it is, the mode flag could be overwritten with binary
        // data, making the store invalid.)
        if (key.equals(MARKER_NAME)) {
            throw new ReservedKeyException(MARKER_NAME);
        }
        // Verify the key is new.
        if (contents.containsKey(key)) {
            throw new DuplicateException(key);
        }
        // Put the value into the store.
        contents.setProperty(key, base64Encode(value));
        modified = true;
    }
    
    // Updates an existing entry.
    void updatePair(String key, byte value[]) throws InvalidStateException, ReservedKeyException, NotFoundException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Check whether or not the key is reserved.  (If it is, the mode flag could be overwritten with binary
        // data, making the store invalid.)
        if (key.equals(MARKER_NAME)) {
            throw new ReservedKeyException(MARKER_NAME);
        }
        // Verify the key exists.
        if (!contents.containsKey(key)) {
            throw new NotFoundException(key);
        }
        // Put the value into the store.
        contents.setProperty(key, base64Encode(value));
        modified = true;
    }
    
    // Deletes an existing entry.
    void deletePair(String key) throws InvalidStateException, ReservedKeyException, NotFoundException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Check whether or not the key is reserved.  (If it is, the mode flag could be removed, making the store
        // invalid.)
        if (key.equals(MARKER_NAME)) {
            throw new ReservedKeyException(MARKER_NAME);
        }
        // Delete the value.
        Object oldValue = contents.remove(key);
        if (oldValue == null) {
            throw new NotFoundException(key);
        }
        modified = true;
    }
    
    // Returns the value for an existing entry.
    byte[] getValue(String key) throws InvalidStateException, ReservedKeyException, NotFoundException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Check whether or not the key is reserved.
        if (key.equals(MARKER_NAME)) {
            throw new ReservedKeyException(MARKER_NAME);
        }
        // Get the value.
        String stringValue = contents.getProperty(key);
        if (stringValue == null) {
            throw new NotFoundException(key);
        }
        return base64Decode(stringValue);
    }
    
    // Returns the entire set of entries.
    Hashtable getPairs() throws InvalidStateException {
        // Make sure the store is open.
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        Hashtable ht = new Hashtable();
        Enumeration keys = contents.propertyNames();
        while (keys.hasMoreElements()) {
            String currentKey = (String)keys.nextElement();
            // Filter out the reserved value 
            if (!currentKey.equals(MARKER_NAME)) {
                // Extract the value for the current key.
                String currentValueString = contents.getProperty(currentKey);
                byte currentValueBytes[] = base64Decode(currentValueString);
                // Insert the key and value into the hash table.
                ht.put(currentKey, currentValueBytes);
            }
        }
        return ht;
    }
    
    // Writes an open file to disk.
    void flush() throws InvalidStateException, FileIOException {
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Unmodified stores are not rewritten, so repeated flushes cost no disk writes.
        if (modified) {
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                contents.store(fos, FILEHEADER);
            }
            catch (IOException ex) {
                throw new FileIOException(filename, ex);
            }
            // The flag is cleared only after a successful write, so a failed write is retried on
            // the next flush.
            modified = false;
        }
    }
    
    // Closes an open file (including flushing it).
    void close() throws InvalidStateException, FileIOException {
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        // Flushing first means a failed write throws while the store stays open, so the caller can
        // retry or inspect it.
        flush();
        opened   = false;
    }
    
    // Copies the file into a new temporary file in the same directory, named with BACKUP_PREFIX and BACKUP_SUFFIX,
    // and returns the copy's path.
    String createCopy() throws InvalidStateException, FileIOException {
        if (!opened) {
            throw new InvalidStateException(InvalidStateException.FILE_NOT_OPEN);
        }
        
        File    backupFile = null;
        
        final int BUFFER_SIZE = 1000;
        byte buffer[] = new byte[BUFFER_SIZE];
        
        FileInputStream      fis    = null;
        // The flags record which streams were opened, so the finally block closes only those.
        boolean              fisOpen = false;
        FileOutputStream     fos    = null;
        boolean              fosOpen = false;
        try {
            // Determine the directory in which the file resides.
            String directoryString = file.getParent();
            // A bare filename has no parent, so the copy goes into the current directory.
            if (directoryString == null) {
                directoryString = ".";
            }
            File directory = new File(directoryString);
            // Create the backup file.
            backupFile = File.createTempFile(BACKUP_PREFIX, BACKUP_SUFFIX, directory);
            // Open both files.
            fis = new FileInputStream(file);
            fisOpen = true;
            fos = new FileOutputStream(backupFile);
            fosOpen = true;
            // Copy the contents.
            int byteCount = fis.read(buffer);
            // Copies the file's bytes as stored on disk; changes not yet flushed are not included.
            while (byteCount > 0) {
                fos.write(buffer, 0, byteCount);
                byteCount = fis.read(buffer);
            }
        }
        catch (IOException ex) {
            throw new FileIOException(filename, ex);
        }
        finally {
            try {
                // The output is closed first so its data is on disk before the source is released,
                // and the source is released even if that fails; a close failure replaces any
                // earlier exception.
                try {
                    if (fosOpen) {
                        fos.close();
                    }
                }
                finally {
                    if (fisOpen) {
                        fis.close();
                    }
                }
            }
            catch (IOException ex) {
                throw new FileIOException(filename, ex);
            }
        }
        return backupFile.getPath();
    }
    
    /**
     * Deletes a copy by path; this needs no open store, so it works after close.
     */
    void deleteCopy(final String filename) throws FileMissingException, FileIOException {
        File backupFile = new File(filename);
        if (!backupFile.exists()) {
            throw new FileMissingException(filename);
        }
        try {
            boolean deleted = backupFile.delete();
            // File.delete reports failure by returning false rather than by throwing an exception.
            if (!deleted) {
                throw new FileIOException(FileIOException.DELETE_ERROR, filename);
            }
        }
        catch (SecurityException ex) {
            throw new FileIOException(filename, ex);
        }
    }
}
