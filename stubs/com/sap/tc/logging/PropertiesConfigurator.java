/*
 * Stand-in for the maker's com.sap.tc.logging.PropertiesConfigurator, which no registry
 * serves: it sets the severities of locations and categories from a properties file.
 */
package com.sap.tc.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configures logging from lines "name.severity = ALL|INFO|WARNING|ERROR|NONE", where name is
 * the name of a location (its class name) or of a category.
 */
public class PropertiesConfigurator {

  /** The properties file. */
  private final File file;

  /**
   * Creates a configurator.
   * @param file The properties file.
   */
  public PropertiesConfigurator(File file) {
    this.file = file;
  }

  /**
   * Reads the file and applies its severities.
   * @exception IOException If the file cannot be read.
   */
  public void configure() throws IOException {
    Properties properties = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      properties.load(in);
    } finally {
      in.close();
    }
    LogTarget.configure(properties);
  }
}
