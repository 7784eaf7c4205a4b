/*
 * Runs each command-line action of SecStoreFS as a child java process whose working directory is a
 * fresh temporary folder, feeding it standard input and capturing its output and exit code through
 * run. The action helper adds the SID TST and the file names data.properties and data.key, so each
 * test works on those two files in its folder. The open and records helpers then inspect the
 * result from inside the test JVM. The assertions show exit code 0 for success, 1 for a usage or
 * processing failure, and 2 for a missing store or a key already present.
 */
package com.sap.security.core.server.secstorefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the command-line actions (J1-J9), each run as its users run it: a separate java
 * process in a temporary folder.
 */
public class CommandLineTest {

  /**
   * A new empty folder for each test, so no store carries over from one test into the next.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** What one run of the tool printed, and its exit code. */
  private static class Run {
    int code;
    String out;
    String err;
  }

  /**
   * The in-JVM calls of open need the SID; the child processes get it through -s instead.
   */
  @BeforeClass
  public static void setSID() {
    SecStoreFS.setSID("TST");
  }

  /** Runs the tool in the temporary folder with the given standard input. */
  private Run run(String input, String... args) throws Exception {
    // Uses the java binary and class path of the test JVM, so the child finds SecStoreFS and its
    // libraries; the arguments after the class name are the tool's own.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), SecStoreFS.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(folder.getRoot()).start();
    // Closing standard input after writing gives the child an end of stream, so a key phrase
    // prompt reads the given line and never waits for more.
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    Run run = new Run();
    // Both streams are read to their end before waitFor, which then returns the exit code of a
    // process that has finished writing.
    run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    run.err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    run.code = process.waitFor();
    return run;
  }

  /** Runs an action on the store "data" with the SID TST. */
  private Run action(String action, String... more) throws Exception {
    // With empty standard input the action can only use a phrase given with -p or the key file, so
    // tests on stores made with -nostore call run directly and type the phrase.
    List<String> args = new ArrayList<String>(Arrays.asList(
        action, "-s", "TST", "-f", "data.properties", "-k", "data.key"));
    args.addAll(Arrays.asList(more));
    return run("", args.toArray(new String[0]));
  }

  /** Opens the store "data" in this JVM, with its key file or, if given, a key phrase. */
  private SecStoreFS open(String keyPhrase) throws Exception {
    SecStoreFS store = new SecStoreFS();
    store.setFilenames(file("data.properties").getPath(), file("data.key").getPath());
    // Without a phrase the key comes from data.key, so this works only if the key file was
    // written.
    if (keyPhrase == null) store.openExistingStore();
    else store.openExistingStore(keyPhrase);
    return store;
  }

  /** The records of the data file of the store "data". */
  private Properties records() throws Exception {
    Properties records = new Properties();
    try (InputStream in = Files.newInputStream(file("data.properties").toPath())) {
      records.load(in);
    }
    return records;
  }

  private File file(String name) {
    return new File(folder.getRoot(), name);
  }

  /** Whether a backup copy is left in the temporary folder. */
  private boolean backupLeft() {
    // Actions that rewrite the store are expected to remove their .bak copy once they succeed.
    return folder.getRoot().list((dir, name) -> name.endsWith(".bak")).length > 0;
  }

  @Test
  public void testHelp() throws Exception {
    Run run = run("", "help");
    assertEquals(0, run.code);
    assertTrue(run.out.contains("where <standard> is"));
    // No action at all and an unknown action both end with code 1 and a message on standard
    // output.
    run = run("");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("Please specify the action!"));
    run = run("", "remove");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("Invalid action \"remove\" specified!"));
  }

  @Test
  public void testStatus() throws Exception {
    Run run = action("status");
    assertEquals(0, run.code);
    // Before create, status still reports what the setup supports and that the store is missing.
    assertTrue(run.out.contains("Encryption is possible."));
    assertTrue(run.out.contains("An encryption key (key phrase) is required."));
    assertTrue(run.out.contains("A key dialog is not required for the default store."));
    assertTrue(run.out.contains("Store \"data.properties\" doesn't exist."));
    // -p gives the key phrase on the command line, so no prompt is needed.
    action("create", "-enc", "-p", "phrase");
    run = action("status");
    assertEquals(0, run.code);
    assertTrue(run.out.contains("Store \"data.properties\" is encrypted."));
  }

  @Test
  public void testExists() throws Exception {
    Run run = action("exists");
    // exists answers with its exit code: 2 for a missing store, 0 for an existing one.
    assertEquals(2, run.code);
    assertTrue(run.out.contains("Store \"data.properties\" doesn't exist."));
    action("create", "-noenc");
    run = action("exists");
    assertEquals(0, run.code);
    assertTrue(run.out.contains("Store \"data.properties\" exists."));
  }

  @Test
  public void testCreateWithoutEncryption() throws Exception {
    assertEquals(0, action("create", "-noenc").code);
    Properties records = records();
    // Even an unencrypted store carries the $internal/version record.
    assertTrue(records.containsKey("$internal/version"));
    SecStoreFS store = open(null);
    assertFalse(store.isEncrypted());
    assertTrue(store.getStringPairs().isEmpty());
  }

  @Test
  public void testCreateWithEncryption() throws Exception {
    Run run = action("create", "-enc");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("A key phrase is required but none was given!"));
    // -nostore keeps the key out of data.key, so the store can then be opened only with the
    // phrase.
    assertEquals(0, action("create", "-enc", "-p", "phrase", "-nostore").code);
    assertFalse(file("data.key").exists());
    Properties records = records();
    assertTrue(records.containsKey("$internal/version"));
    assertTrue(records.containsKey("$internal/check"));
    assertTrue(open("phrase").isEncrypted());

    // Deleting the data file lets create run again, this time writing the key file that open(null)
    // then uses.
    file("data.properties").delete();
    assertEquals(0, action("create", "-enc", "-p", "phrase").code);
    assertTrue(open(null).isEncrypted());
    // Create on an existing store fails with code 1 and leaves the store readable with the key
    // file written before.
    assertEquals(1, action("create", "-enc", "-p", "other").code);
    assertTrue(open(null).isEncrypted());
  }

  @Test
  public void testInsert() throws Exception {
    action("create", "-enc", "-p", "phrase", "-nostore");
    String[] args = {"insert", "-s", "TST", "-f", "data.properties", "-k", "data.key", "user", "alice"};
    // The phrase is typed on standard input after the prompt "Key Phrase => ", because no key file
    // was written.
    Run run = run("phrase\n", args);
    assertEquals(0, run.code);
    assertTrue(run.out.contains("Key Phrase => "));
    assertEquals("alice", open("phrase").getStringValue("user"));
    // Inserting the same key again is refused with code 2.
    run = run("phrase\n", args);
    assertEquals(2, run.code);
    assertTrue(run.out.contains("A key/value pair with this key already exists in the store."));
  }

  @Test
  public void testEncrypt() throws Exception {
    action("create", "-noenc");
    // Insert on the unencrypted store needs no phrase.
    action("insert", "user", "alice");
    Run run = action("encrypt", "-p", "phrase");
    assertEquals(0, run.code);
    assertTrue(run.out.contains("The store is encrypted now."));
    // With no logging.properties the tool logs only at WARNING and above, so the INFO backup
    // message stays off standard error.
    assertFalse(run.err.contains("backed up"));
    SecStoreFS store = open(null);
    assertTrue(store.isEncrypted());
    assertEquals("alice", store.getStringValue("user"));
    assertFalse(backupLeft());
  }

  @Test
  public void testUpdateKeyPhrase() throws Exception {
    action("create", "-enc", "-p", "old");
    action("insert", "user", "alice");
    Run run = action("updatep", "-p", "new");
    assertEquals(0, run.code);
    assertTrue(run.out.contains("The key phrase and the encrypted data were updated."));
    // After updatep the old phrase is rejected, while both the new phrase and the rewritten key
    // file open the store.
    assertThrows(WrongKeyException.class, () -> open("old"));
    assertEquals("alice", open("new").getStringValue("user"));
    assertEquals("alice", open(null).getStringValue("user"));
    assertFalse(backupLeft());
    // With -nostore, the new phrase typed on standard input is accepted by later actions.
    assertEquals(0, action("updatep", "-p", "other", "-nostore").code);
    assertEquals(0, run("other\n", "insert", "-s", "TST", "-f", "data.properties", "-k", "data.key", "k", "v").code);
  }

  @Test
  public void testLoggingProperties() throws Exception {
    // The tool run in this folder reads logging.properties and so lowers the severity of its
    // category to INFO.
    Files.write(file("logging.properties").toPath(),
        "/System/Security/SecStoreFS.severity = INFO\n".getBytes(StandardCharsets.UTF_8));
    action("create", "-noenc");
    Run run = action("encrypt", "-p", "phrase");
    assertEquals(0, run.code);
    assertTrue(run.err.contains("Secure Store file \"data.properties\" backed up to"));
    assertTrue(run.err.contains("Migration of the Secure Store to encryption done."));
  }

  @Test
  public void testFailurePrintsMessageText() throws Exception {
    action("create", "-enc", "-p", "phrase", "-nostore");
    // A wrong phrase on standard input makes insert fail with code 1 and print the exception class
    // and its message text.
    Run run = run("wrong\n", "insert", "-s", "TST", "-f", "data.properties", "-k", "data.key", "user", "alice");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("WrongKeyException: The key phrase is wrong."));
  }
}
