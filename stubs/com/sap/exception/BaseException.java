/*
 * Stand-in for the maker's com.sap.exception.BaseException, which no registry serves.
 * It holds only what SecStoreFSException calls: a checked exception whose message is the
 * text of a LocalizableTextFormatter and whose cause is the one given.
 */
package com.sap.exception;

import com.sap.localization.LocalizableTextFormatter;

/**
 * A checked exception with a localizable message.
 */
public class BaseException extends Exception {

  /**
   * Creates an exception without message and cause.
   */
  public BaseException() {
    super();
  }

  /**
   * Creates an exception whose message is taken from its cause.
   * @param cause The cause.
   */
  public BaseException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates an exception whose message is the formatter's text.
   * @param text The formatter holding the message key and its arguments.
   */
  public BaseException(LocalizableTextFormatter text) {
    super(text.format());
  }

  /**
   * Creates an exception whose message is the formatter's text.
   * @param text The formatter holding the message key and its arguments.
   * @param cause The cause.
   */
  public BaseException(LocalizableTextFormatter text, Throwable cause) {
    super(text.format(), cause);
  }
}
