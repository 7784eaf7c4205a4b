/*
 * Stand-in for the maker's com.sap.localization.ResourceAccessor, which no registry serves.
 * It gives the texts of a java.util.ResourceBundle, as ResAcc and LocalizableTextFormatter
 * need them.
 */
package com.sap.localization;

import java.util.ResourceBundle;

/**
 * Gives the text of a message key from the resource bundle of a given name.
 */
public class ResourceAccessor {

  /** The name of the resource bundle. */
  private final String bundleName;

  /**
   * Creates an accessor for a resource bundle.
   * @param bundleName The full name of the resource bundle.
   */
  public ResourceAccessor(String bundleName) {
    this.bundleName = bundleName;
  }

  /**
   * Gets the text of a message key.
   * @param key The message key.
   * @return The text of the key in the resource bundle.
   */
  public String getText(String key) {
    return ResourceBundle.getBundle(bundleName).getString(key);
  }
}
