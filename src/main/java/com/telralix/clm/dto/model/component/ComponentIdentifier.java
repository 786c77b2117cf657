package com.telralix.clm.dto.model.component;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.apache.commons.lang3.Validate;

/**
 * Identifies a component by its format (maven, nuget, pypi, ...) and the coordinates of that format.
 */
public class ComponentIdentifier
    implements Serializable
{
  /**
   * Changing it makes earlier serialized forms unreadable.
   */
  private static final long serialVersionUID = 1L;

  public static final String FORMAT_MAVEN = "maven";

  public static final String FORMAT_GENERIC = "generic";

  private String format;

  private SortedMap<String, String> coordinates;

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public SortedMap<String, String> getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(final Map<String, String> coordinates) {
    // Copied into a TreeMap: coordinates stay sorted by key, and later changes to the caller's map
    // do not show here.
    this.coordinates = coordinates == null ? null : new TreeMap<>(coordinates);
  }

  /**
   * The value of one coordinate, or null when it or the coordinates are absent.
   */
  public String get(final String coordinateKey) {
    return coordinates == null ? null : coordinates.get(coordinateKey);
  }

  /**
   * Kept out of JSON, so the flag is not written as a property.
   */
  @JsonIgnore
  public boolean isMaven() {
    // Constant first, so a null format gives false instead of throwing.
    return FORMAT_MAVEN.equals(format);
  }

  @JsonIgnore
  public boolean isGeneric() {
    return FORMAT_GENERIC.equals(format);
  }

  /**
   * @throws NullPointerException     if the format or the coordinates are missing
   * @throws IllegalArgumentException if the format is blank or there are no coordinates
   */
  public void validate() {
    Validate.notBlank(format, "Component format is required");
    Validate.notEmpty(coordinates, "Component coordinates are required");
  }

  @Override
  public String toString() {
    // Format then the sorted map, e.g. maven{a=1, b=2}; a missing field prints as null.
    return format + coordinates;
  }
}
