package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A version constraint holding several values ({@code reject}).
 */
public class ListVersionConstraint
    extends LocationAware
{
  /**
   * Keeps every added value in order, duplicates included.
   */
  private final List<String> values = new ArrayList<>();

  public void addValue(final String value) {
    values.add(value);
  }
}
