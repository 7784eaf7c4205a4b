/*
 * Stand-in for the maker's com.sap.tc.logging.Location, which no registry serves: a trace
 * target named after a class, see LogTarget.
 */
package com.sap.tc.logging;

/**
 * The trace location of a class.
 */
public class Location extends LogTarget {

  /**
   * Creates a location.
   * @param name The name of the location.
   */
  private Location(String name) {
    super(name);
  }

  /**
   * Gets the location of a class.
   * @param c The class.
   * @return A location named after the class.
   */
  public static Location getLocation(Class c) {
    return new Location(c.getName());
  }

  /**
   * Traces an informational text.
   * @param method The method that traces.
   * @param text The text.
   */
  public void infoT(String method, String text) {
    write(INFO, method, text);
  }

  /**
   * Traces a warning text.
   * @param method The method that traces.
   * @param text The text.
   */
  public void warningT(String method, String text) {
    write(WARNING, method, text);
  }
}
