package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * The settings a scan was taken with (the loaded scan properties). Getters take the default first,
 * then the key; an unset key gives the default.
 */
public class ScanConfiguration
{
  private Properties properties;

  /**
   * For reading a scan file.
   */
  private ScanConfiguration() {
  }

  public ScanConfiguration(final Properties properties) {
    this.properties = properties;
  }

  /**
   * The value is returned untrimmed.
   */
  public String getString(final String defaultValue, final String key) {
    return properties.getProperty(key, defaultValue);
  }

  /**
   * Trimmed; anything but "true" in any case is false, so "yes" and "" give false, not the
   * default.
   */
  public boolean getBoolean(final boolean defaultValue, final String key) {
    String value = properties.getProperty(key);
    return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }

  public int getInteger(final int defaultValue, final String key) {
    String value = properties.getProperty(key);
    // " 42 " gives 42; text that is no int throws NumberFormatException.
    return value != null ? Integer.parseInt(value.trim()) : defaultValue;
  }
}
