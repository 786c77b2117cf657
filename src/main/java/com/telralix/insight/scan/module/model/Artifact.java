package com.telralix.insight.scan.module.model;

/**
 * A file a module produces or holds.
 */
public class Artifact
{
  private String pathname;

  private String id;

  /**
   * Primitive, so it is false rather than null when never set.
   */
  private boolean monitored;
}
