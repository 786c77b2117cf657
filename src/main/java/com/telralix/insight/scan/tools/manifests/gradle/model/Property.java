/*
 * A name and value assigned in a build file, with its call path and, through LocationAware, its
 * position. Setters return this for chaining, and the model is stored without adding the property
 * to it.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A property assignment of a build file, e.g. {@code ext.slf4jVersion = '1.7.26'}.
 */
public class Property
    extends LocationAware
{
  private final BuildModel model;

  private String name;

  private String value;

  private String callPath;

  public Property(final BuildModel model) {
    this.model = model;
  }

  public Property setName(final String name) {
    this.name = name;
    return this;
  }

  public Property setValue(final String value) {
    this.value = value;
    return this;
  }

  public Property setCallPath(final String callPath) {
    this.callPath = callPath;
    return this;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
