package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * The version of a dependency: the short-form version and the constraints of an expanded version block.
 */
public class Version
{
  private final String value;

  private VersionConstraint strictly;

  private VersionConstraint require;

  private VersionConstraint prefer;

  private ListVersionConstraint reject;

  /**
   * No short-form value, so the effective version can come only from the constraints.
   */
  public Version() {
    this(null);
  }

  public Version(final String value) {
    this.value = value;
  }

  public void setStrictly(final VersionConstraint strictly) {
    this.strictly = strictly;
  }

  public void setRequire(final VersionConstraint require) {
    this.require = require;
  }

  public void setPrefer(final VersionConstraint prefer) {
    this.prefer = prefer;
  }

  public ListVersionConstraint getReject() {
    return reject;
  }

  public void setReject(final ListVersionConstraint reject) {
    this.reject = reject;
  }

  /**
   * The version Gradle would pick without conflicts: strictly, else require, else the short form, else prefer.
   */
  public String getEffectiveVersion() {
    // For example: require 1.0 with prefer 2.0 gives 1.0, prefer 2.0 alone gives 2.0, and nothing
    // set gives null. reject never affects the result.
    if (strictly != null) {
      return strictly.getValue();
    }
    if (require != null) {
      return require.getValue();
    }
    if (value != null) {
      return value;
    }
    return prefer == null ? null : prefer.getValue();
  }
}
