/*
 * Records where a build-file element starts and ends, as line and column numbers that stay zero
 * until set. The setters return this typed as LocationAware, so a chain must call subclass setters
 * before these.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A part of a build file that knows where in the file it was found.
 */
public abstract class LocationAware
{
  private int lineNumber;

  private int columnNumber;

  private int lastLineNumber;

  private int lastColumnNumber;

  public LocationAware setLineNumber(final int lineNumber) {
    this.lineNumber = lineNumber;
    return this;
  }

  public LocationAware setColumnNumber(final int columnNumber) {
    this.columnNumber = columnNumber;
    return this;
  }

  public LocationAware setLastLineNumber(final int lastLineNumber) {
    this.lastLineNumber = lastLineNumber;
    return this;
  }

  public LocationAware setLastColumnNumber(final int lastColumnNumber) {
    this.lastColumnNumber = lastColumnNumber;
    return this;
  }

  public int getLineNumber() {
    return lineNumber;
  }
}
