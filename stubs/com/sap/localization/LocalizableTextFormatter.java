/*
 * Stand-in for the maker's com.sap.localization.LocalizableTextFormatter, which no registry
 * serves. It fills the arguments into the text of a message key with java.text.MessageFormat.
 */
package com.sap.localization;

import java.text.MessageFormat;

/**
 * A message key of a resource bundle together with the arguments of its text.
 */
public class LocalizableTextFormatter {

  /** The accessor of the resource bundle. */
  private final ResourceAccessor accessor;

  /** The message key. */
  private final String key;

  /** The arguments filled into the text. */
  private final Object[] args;

  /**
   * Creates a formatter.
   * @param accessor The accessor of the resource bundle that holds the key.
   * @param key The message key.
   * @param args The arguments for the placeholders {0}, {1}, ... of the text.
   */
  public LocalizableTextFormatter(ResourceAccessor accessor, String key, Object[] args) {
    this.accessor = accessor;
    this.key = key;
    this.args = args;
  }

  /**
   * Gets the text of the key with the arguments filled in.
   * @return The formatted text.
   */
  public String format() {
    return MessageFormat.format(accessor.getText(key), args);
  }
}
