package com.telralix.insight.scan.model;

/**
 * Metadata of a scan, written as {@code <metadata>}.
 */
public class ScanMetadata
{
  /**
   * There is no setter in this class, so this stays null unless assigned another way.
   */
  private String commitHash;
}
