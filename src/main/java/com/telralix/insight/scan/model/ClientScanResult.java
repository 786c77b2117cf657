package com.telralix.insight.scan.model;

import java.io.File;

/**
 * Result of a client scan: the scan file written and whether it holds third-party scan content.
 */
public class ClientScanResult
{
  private final File scanFile;

  private final boolean hasThirdPartyScanContent;

  public ClientScanResult(final File scanFile, final boolean hasThirdPartyScanContent) {
    this.scanFile = scanFile;
    this.hasThirdPartyScanContent = hasThirdPartyScanContent;
  }

  public File getScanFile() {
    return scanFile;
  }

  public boolean hasThirdPartyScanContent() {
    return hasThirdPartyScanContent;
  }
}
