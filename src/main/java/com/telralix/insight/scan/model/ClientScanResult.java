package com.telralix.insight.scan.model;

import java.io.File;

/**
 * Result of a client scan: the scan file written. The third-party-content flag the constructor takes (from
 * CliScanResult) is read by nothing, so it is not kept.
 */
public class ClientScanResult
{
  private final File scanFile;

  /**
   * A null file is kept as given and returned unchanged by getScanFile.
   */
  public ClientScanResult(final File scanFile, final boolean hasThirdPartyScanContent) {
    this.scanFile = scanFile;
  }

  public File getScanFile() {
    return scanFile;
  }
}
