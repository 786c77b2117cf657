package com.telralix.insight.scan.manifest;

/**
 * One installed package of a composer.lock.
 */
public class PhpComposerPackage
{
  /**
   * Name and version alone are kept of each package.
   */
  public String name;

  public String version;
}
