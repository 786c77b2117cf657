package com.telralix.insight.scan.file;

/**
 * What a lockfile processor gives back: the item content and, when a dependency graph could be derived, the module
 * scan to run for it.
 */
public class ManifestProcessResult {

  public String content;

  /**
   * Null when no dependency graph could be derived.
   */
  public ModuleScanRequest moduleScanRequest;
}
