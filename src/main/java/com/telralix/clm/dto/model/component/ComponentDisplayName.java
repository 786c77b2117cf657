package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

/**
 * A friendly name of a component, made of labelled coordinate parts and literal separators.
 */
public class ComponentDisplayName
{
  public String name;

  /**
   * Null until the first part is added.
   */
  public List<Part> parts;

  /**
   * Returns this so calls chain, e.g. setName(n).add(label, value).
   */
  public ComponentDisplayName setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * Adds a literal (a separator or bracket); it has no field label.
   */
  public ComponentDisplayName add(final String literal) {
    // A null label marks the part as a literal.
    return add(null, literal);
  }

  /**
   * Adds the value of a coordinate under its label.
   */
  public ComponentDisplayName add(final String label, final String value) {
    if (parts == null) {
      parts = new ArrayList<>();
    }
    parts.add(new Part(label, value));
    return this;
  }

  /**
   * All parts in order; a missing value reads as empty.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (parts != null) {
      for (Part part : parts) {
        // A null value adds nothing: parts "a", null, "b" give "ab".
        if (part.value != null) {
          builder.append(part.value);
        }
      }
    }
    return builder.toString();
  }

  public static class Part
  {
    /**
     * Label of the coordinate, null for literals.
     */
    public String field;

    public String value;

    /**
     * Empty constructor for code that sets the fields afterwards.
     */
    public Part() {
    }

    public Part(final String field, final String value) {
      this.field = field;
      this.value = value;
    }
  }
}
