/*
 * Stand-in part for the maker's logging package com.sap.tc.logging, which no registry serves:
 * the base that Location and Category share. Each message at or above the severity set for
 * its target is written as one line to System.err.
 */
package com.sap.tc.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A named target of log and trace messages with a severity.
 */
public class LogTarget {

  /** The names of the severities, from the lowest to the highest. */
  private static final String[] SEVERITIES = {"ALL", "INFO", "WARNING", "ERROR", "NONE"};

  /** Severity of informational messages. */
  static final int INFO = 1;

  /** Severity of warnings; with nothing configured, the lowest written. */
  static final int WARNING = 2;

  /** Severity of errors. */
  static final int ERROR = 3;

  /** All targets created so far, so that a configuration reaches them too. */
  private static final List<LogTarget> targets = new ArrayList<LogTarget>();

  /** The configured settings, as read by the PropertiesConfigurator. */
  private static final Properties settings = new Properties();

  /** The name of the target. */
  private final String name;

  /** The lowest severity written. */
  private int severity;

  /** The name of the resource bundle with the message texts. */
  String bundleName;

  /**
   * Creates a target with the configured severity.
   * @param name The name of the target.
   */
  LogTarget(String name) {
    this.name = name;
    synchronized (targets) {
      targets.add(this);
      severity = configuredSeverity(name);
    }
  }

  /**
   * Applies settings of the form "name.severity = ALL|INFO|WARNING|ERROR|NONE" to all
   * targets, also to those created before.
   * @param properties The settings.
   */
  static void configure(Properties properties) {
    synchronized (targets) {
      settings.putAll(properties);
      for (LogTarget target : targets) {
        target.severity = configuredSeverity(target.name);
      }
    }
  }

  /**
   * Gets the configured severity of a target.
   * @param name The name of the target.
   * @return The configured severity, WARNING if none or an unknown one is configured.
   */
  private static int configuredSeverity(String name) {
    String value = settings.getProperty(name + ".severity", "").trim();
    for (int index = 0; index < SEVERITIES.length; index++) {
      if (SEVERITIES[index].equalsIgnoreCase(value)) return index;
    }
    return WARNING;
  }

  /**
   * Sets the name of the resource bundle with the message texts.
   * @param bundleName The full name of the resource bundle.
   */
  public void setResourceBundleName(String bundleName) {
    this.bundleName = bundleName;
  }

  /**
   * Writes a message if its severity is at or above the severity of this target.
   * @param severity The severity of the message.
   * @param method The method that writes it.
   * @param text The text of the message.
   */
  void write(int severity, String method, String text) {
    if (severity >= this.severity) {
      System.err.println(SEVERITIES[severity] + " " + name + " " + method + ": " + text);
    }
  }
}
