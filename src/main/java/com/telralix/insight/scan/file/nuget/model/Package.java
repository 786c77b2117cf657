package com.telralix.insight.scan.file.nuget.model;

/**
 * {@code <package id="..." version="..."/>} of a packages.config file.
 */
public class Package
{
  /**
   * Both attribute values are kept as read, with no trimming or checking here.
   */
  private String id;

  private String version;

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }
}
