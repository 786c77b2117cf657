package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Root element of a packages.config file.
 */
public class Packages
{
  private List<Package> packages;

  /**
   * Returns the list as held, with no copy made.
   */
  public List<Package> getPackages() {
    return packages;
  }
}
