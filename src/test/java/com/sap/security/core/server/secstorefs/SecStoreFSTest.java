/*
 * Calls SecStoreFS inside the test JVM to check inserting, reading, updating, deleting and
 * migrating key/value pairs, and the file formats and checks the store depends on. Each test gets
 * its own temporary folder, and the store helper builds an unopened instance for name.properties
 * and name.key there. The records and rewrite helpers read and change the data file directly, to
 * show how values are kept or to corrupt a record before reopening. The default file names can be
 * set only once per JVM, so tests of the default store use a folder that lives for the whole
 * class.
 */
package com.sap.security.core.server.secstorefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the calls for programs (J10-J15) and of the rules the jobs rest on.
 */
public class SecStoreFSTest {

  /** Holds the default store, which is set once for the whole JVM. */
  @ClassRule
  public static TemporaryFolder defaultFolder = new TemporaryFolder();

  /**
   * A folder for each test, holding the named stores; the default store's files go in
   * defaultFolder instead.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void setSID() {
    // The open calls below need the SID set in this JVM before any store is used.
    SecStoreFS.setSID("TST");
  }

  /** A new, unopened instance for the store files name.properties and name.key. */
  private SecStoreFS store(String name) throws Exception {
    SecStoreFS store = new SecStoreFS();
    // Setting the names only chooses the files; nothing is read until a create or open call.
    store.setFilenames(new File(folder.getRoot(), name + ".properties").getPath(),
        new File(folder.getRoot(), name + ".key").getPath());
    return store;
  }

  /** Creates the encrypted store "enc" under the phrase "phrase", with the key file. */
  private SecStoreFS encryptedStore() throws Exception {
    SecStoreFS store = store("enc");
    // true writes the key file too, so later instances open the store without a phrase.
    store.createStoreWithEncryption("phrase", true);
    return store;
  }

  /** The records of a data file. */
  private Properties records(String name) throws Exception {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), name + ".properties"))) {
      p.load(in);
    }
    return p;
  }

  /** Sets (or, with null, removes) a record of a data file. */
  private void rewrite(String name, String key, String value) throws Exception {
    Properties p = records(name);
    // A null value drops the record altogether, as the mode marker test needs.
    if (value == null) p.remove(key);
    else p.setProperty(key, value);
    // Properties.store rewrites the whole file, so every other record is kept as loaded.
    try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name + ".properties"))) {
      p.store(out, null);
    }
  }

  /** Base64 of the UTF-8 bytes of a text, as the store keeps its records. */
  private static String base64(String text) {
    // Encodes a value the way the store writes it to the file, so a test can compare or forge a
    // record.
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void testGetStringValue() throws Exception {
    encryptedStore().insertPair("user", "alice");
    // A second instance opens from the files alone, showing that the value reached disk and that
    // the key file suffices.
    SecStoreFS store = store("enc");
    store.openExistingStore();
    assertEquals("alice", store.getStringValue("user"));
    byte[] stored = Base64.getDecoder().decode(records("enc").getProperty("user"));
    // ISO-8859-1 maps each byte to one char, so the search checks the raw stored bytes for the
    // plain text.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("alice"));
  }

  @Test(expected = WrongKeyException.class)
  public void testWrongKeyPhrase() throws Exception {
    encryptedStore();
    // Opening with a phrase other than the one used at create throws WrongKeyException.
    store("enc").openExistingStore("other");
  }

  @Test
  public void testGetStringPairs() throws Exception {
    SecStoreFS store = encryptedStore();
    store.insertPair("a", "1");
    store.insertPair("b", "2");
    Properties expected = new Properties();
    expected.setProperty("a", "1");
    expected.setProperty("b", "2");
    // The expected set holds only a and b, so getStringPairs returns the decrypted user pairs
    // without the $internal records.
    assertEquals(expected, store.getStringPairs());
  }

  @Test
  public void testUpdatePair() throws Exception {
    SecStoreFS store = encryptedStore();
    store.insertPair("a", "1");
    store.updatePair("a", "2");
    assertEquals("2", store.getStringValue("a"));
    // Updating a key that was never inserted throws NotFoundException.
    assertThrows(NotFoundException.class, () -> store.updatePair("missing", "3"));
  }

  @Test
  public void testDeletePair() throws Exception {
    SecStoreFS store = encryptedStore();
    store.insertPair("a", "1");
    store.deletePair("a");
    assertTrue(store.getStringPairs().isEmpty());
    // A second delete of the same key finds nothing and throws NotFoundException.
    assertThrows(NotFoundException.class, () -> store.deletePair("a"));
  }

  @Test
  public void testMigrateUnencrypted2Encrypted() throws Exception {
    SecStoreFS store = store("plain");
    store.createStoreWithoutEncryption();
    store.insertPair("a", "1");
    // Migration keeps existing pairs readable and leaves the instance usable for the insert of b;
    // true writes the key file that the reopened instance relies on.
    store.migrateUnencrypted2Encrypted("phrase", true);
    store.insertPair("b", "2");
    SecStoreFS reopened = store("plain");
    reopened.openExistingStore();
    assertEquals("1", reopened.getStringValue("a"));
    assertEquals("2", reopened.getStringValue("b"));
  }

  @Test
  public void testDefaultStore() throws Exception {
    File data = new File(defaultFolder.getRoot(), "default.properties");
    SecStoreFS.setDefaultFilenames(data.getPath(), new File(defaultFolder.getRoot(), "default.key").getPath());
    // false writes no key file, so later instances need the phrase, which is why a key dialog is
    // reported as required.
    new SecStoreFS().createStoreWithEncryption("phrase", false);
    SecStoreFS asked = new SecStoreFS();
    assertTrue(asked.isKeyDialogRequiredForThisInstance());
    assertTrue(SecStoreFS.isKeyDialogRequired());
    // The default phrase also reaches asked, which was created before it was set.
    SecStoreFS.setDefaultKeyPhrase("phrase");
    SecStoreFS store = new SecStoreFS();
    store.openExistingStore();
    assertTrue(store.isEncrypted());
    asked.openExistingStore();
    assertTrue(asked.isEncrypted());
  }

  @Test
  public void testEncryptString() throws Exception {
    SecStoreFS store = new SecStoreFS();
    byte[] key = store.generateKey();
    // 24 bytes is the length of a three-key triple DES key.
    assertEquals(24, key.length);
    String encrypted = store.encryptString("some text", key);
    assertFalse(encrypted.contains("some text"));
    assertEquals("some text", store.decryptString(encrypted, key));
    // With an empty key no encryption takes place: the result is the Base64 of the Base64 of the
    // text's bytes, and decryptString reverses that.
    String encoded = store.encryptString("some text", new byte[0]);
    assertArrayEquals("some text".getBytes(), Base64.getDecoder().decode(Base64.getDecoder().decode(encoded)));
    assertEquals("some text", store.decryptString(encoded, new byte[0]));
  }

  @Test
  public void testStringValuesComeBackUnchanged() throws Exception {
    // The values cover the separator '|', an empty value, a long run of digits and non-ASCII
    // characters.
    String[] values = {"a|b", "", "12345678901234567890", "Grüße, 10 €"};
    SecStoreFS store = encryptedStore();
    for (int i = 0; i < values.length; i++) store.insertPair("k" + i, values[i]);
    SecStoreFS reopened = store("enc");
    reopened.openExistingStore();
    for (int i = 0; i < values.length; i++) assertEquals(values[i], reopened.getStringValue("k" + i));

    store = store("plain");
    store.createStoreWithoutEncryption();
    store.insertPair("k", "a|b");
    // The plain record holds the type name, the value's length 3 and the value, padded with '$',
    // so a '|' inside the value is stored as is.
    assertEquals(base64("java.lang.String|3|a|b$$$$$$$$$$$$$$$$$"), records("plain").getProperty("k"));
  }

  @Test
  public void testVersionRecordIsChecked() throws Exception {
    store("plain").createStoreWithoutEncryption();
    rewrite("plain", "$internal/version", base64("6.31.000.001"));
    FileInvalidException ex = assertThrows(FileInvalidException.class, () -> store("plain").openExistingStore());
    assertEquals("File \"" + new File(folder.getRoot(), "plain.properties").getPath()
        + "\" has version 6.31.000.001, which software version 6.30.000.001 cannot read.", ex.getMessage());
    // A version with only three parts is refused too.
    rewrite("plain", "$internal/version", base64("6.30.000"));
    assertThrows(FileInvalidException.class, () -> store("plain").openExistingStore());
  }

  @Test
  public void testModeMarkerIsChecked() throws Exception {
    store("plain").createStoreWithoutEncryption();
    // A store without the $internal/mode record, or with a value the software does not know, is
    // refused at open.
    rewrite("plain", "$internal/mode", null);
    assertThrows(FileInvalidException.class, () -> store("plain").openExistingStore());
    rewrite("plain", "$internal/mode", "half encrypted");
    assertThrows(FileInvalidException.class, () -> store("plain").openExistingStore());
  }

  @Test
  public void testKeyFile() throws Exception {
    encryptedStore();
    File keyFile = new File(folder.getRoot(), "enc.key");
    // The key file starts with the version and a '|' separator; replacing that separator with a
    // space makes the file invalid.
    assertTrue(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).startsWith("6.30.000.001|"));
    store("enc").openExistingStore();
    Files.write(keyFile.toPath(), "6.30.000.001 phrase".getBytes(StandardCharsets.UTF_8));
    assertThrows(FileInvalidException.class, () -> store("enc").openExistingStore());
  }

  @Test
  public void testFilenamesAreChecked() throws Exception {
    // Null or empty names for either file are refused.
    String[][] refused = {{null, "k"}, {"", "k"}, {"d", null}, {"d", ""}};
    for (String[] names : refused) {
      assertThrows(InvalidStateException.class, () -> SecStoreFS.setDefaultFilenames(names[0], names[1]));
    }
    String data = new File(defaultFolder.getRoot(), "default.properties").getPath();
    String key = new File(defaultFolder.getRoot(), "default.key").getPath();
    // Setting the same default names again is accepted, so this works whichever of this test and
    // testDefaultStore runs first; different names are refused once defaults are set.
    SecStoreFS.setDefaultFilenames(data, key);
    assertThrows(InvalidStateException.class, () -> SecStoreFS.setDefaultFilenames(data + ".other", key));
    SecStoreFS store = encryptedStore();
    // Once an instance has created a store, its file names can no longer be changed.
    assertThrows(InvalidStateException.class, () -> store.setFilenames("other.properties", "other.key"));
  }

  @Test
  public void testReservedKeysAreRefused() throws Exception {
    SecStoreFS store = encryptedStore();
    // The store's own record $internal/check cannot be reached through any of the four pair
    // operations.
    String key = "$internal/check";
    assertThrows(ReservedKeyException.class, () -> store.insertPair(key, "x"));
    assertThrows(ReservedKeyException.class, () -> store.updatePair(key, "x"));
    assertThrows(ReservedKeyException.class, () -> store.deletePair(key));
    assertThrows(ReservedKeyException.class, () -> store.getStringValue(key));
  }
}
