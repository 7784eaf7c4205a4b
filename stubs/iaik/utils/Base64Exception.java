/*
 * Stand-in for the Base64Exception of the commercial IAIK toolkit, which no registry here
 * serves.
 */
package iaik.utils;

import java.io.IOException;

/**
 * Thrown when data to be decoded is not Base64.
 */
public class Base64Exception extends IOException {

  /**
   * Creates the exception.
   * @param message What is wrong with the data.
   */
  public Base64Exception(String message) {
    super(message);
  }
}
