package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

/**
 * Asks {@link ClientScanner} to fill in the summary of a scan.
 */
public class ClientScanRequest
{
  /**
   * Held so the client scanner fills this same scan object.
   */
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
