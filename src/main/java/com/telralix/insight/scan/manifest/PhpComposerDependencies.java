package com.telralix.insight.scan.manifest;

import java.util.List;

/**
 * The part of a composer.lock that is sent on: its installed packages.
 */
public class PhpComposerDependencies
{
  /**
   * The lock file's other sections have no field here, so they are not kept.
   */
  public List<PhpComposerPackage> packages;
}
