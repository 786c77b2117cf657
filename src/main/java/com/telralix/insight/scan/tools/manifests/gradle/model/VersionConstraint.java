package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * One version constraint of a dependency ({@code strictly}, {@code require} or {@code prefer}).
 */
public class VersionConstraint
    extends LocationAware
{
  /**
   * Final, so the value never changes after construction. The constructor accepts null.
   */
  private final String value;

  public VersionConstraint(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
