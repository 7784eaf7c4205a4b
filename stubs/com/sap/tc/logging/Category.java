/*
 * Stand-in for the maker's com.sap.tc.logging.Category, which no registry serves: a log
 * target whose message texts come from a resource bundle, see LogTarget.
 */
package com.sap.tc.logging;

import com.sap.localization.ResourceAccessor;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * A log category, such as /System/Security/SecStoreFS.
 */
public class Category extends LogTarget {

  /**
   * Creates a category.
   * @param name The name of the category.
   */
  private Category(String name) {
    super(name);
  }

  /**
   * Gets a category.
   * @param name The name of the category.
   * @return The category.
   */
  public static Category getCategory(String name) {
    return new Category(name);
  }

  /**
   * Logs an informational message.
   * @param loc The location that logs.
   * @param method The method that logs.
   * @param messageId The key of the text in the resource bundle.
   * @param args The arguments filled into the text.
   * @param text The text used when the resource bundle does not hold the key.
   */
  public void info(Location loc, String method, String messageId, Object[] args, String text) {
    write(INFO, method, text(messageId, args, text));
  }

  /**
   * Logs an informational message without arguments.
   * @param loc The location that logs.
   * @param method The method that logs.
   * @param messageId The key of the text in the resource bundle.
   * @param text The text used when the resource bundle does not hold the key.
   */
  public void info(Location loc, String method, String messageId, String text) {
    info(loc, method, messageId, null, text);
  }

  /**
   * Logs an error message.
   * @param loc The location that logs.
   * @param method The method that logs.
   * @param messageId The key of the text in the resource bundle.
   * @param args The arguments filled into the text.
   * @param text The text used when the resource bundle does not hold the key.
   */
  public void error(Location loc, String method, String messageId, Object[] args, String text) {
    write(ERROR, method, text(messageId, args, text));
  }

  /**
   * Gets the text of a message with its arguments filled in.
   * @param messageId The key of the text in the resource bundle.
   * @param args The arguments.
   * @param text The text used when the resource bundle does not hold the key.
   * @return The formatted text.
   */
  private String text(String messageId, Object[] args, String text) {
    String pattern = text;
    if (bundleName != null) {
      try {
        pattern = new ResourceAccessor(bundleName).getText(messageId);
      } catch (MissingResourceException ex) {
        // the text given in the call is used
      }
    }
    return MessageFormat.format(pattern, args);
  }
}
