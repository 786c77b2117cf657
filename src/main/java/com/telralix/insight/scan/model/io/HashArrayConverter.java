package com.telralix.insight.scan.model.io;

import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 * Writes an array of hex hashes as one attribute value, the hashes joined by commas.
 */
public class HashArrayConverter
    implements SingleValueConverter
{
  private static final String SEPARATOR = ",";

  @Override
  public boolean canConvert(final Class type) {
    return String[].class.equals(type);
  }

  @Override
  public String toString(final Object obj) {
    // A null array gives null rather than an empty string. For example, {"a1","b2"} becomes
    // "a1,b2".
    return obj == null ? null : String.join(SEPARATOR, (String[]) obj);
  }

  @Override
  public Object fromString(final String str) {
    // An empty value reads back as an empty array, because "".split(",") would give one empty
    // string.
    return str.isEmpty() ? new String[0] : str.split(SEPARATOR);
  }
}
