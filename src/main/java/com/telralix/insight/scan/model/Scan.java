package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan: the client summary, the configuration it was taken with and the scanned items.
 */
public class Scan
    implements ScanItemContainer
{
  /**
   * Format version of the scan file; unset scans leave it out.
   */
  private String version;

  /**
   * Created here, so a new scan starts with an empty summary rather than null.
   */
  private ScanSummary summary = new ScanSummary();

  private ScanConfiguration configuration;

  private List<ScanItem> items = new ArrayList<>();

  /**
   * Not part of the scan XML: tells the caller that items carry third-party scan content (SBOMs,
   * container reports).
   */
  private transient boolean hasThirdPartyScanContent;

  /**
   * For reading a scan file.
   */
  private Scan() {
  }

  public Scan(final ScanConfiguration configuration) {
    this.configuration = configuration;
  }

  public ScanSummary getSummary() {
    return summary;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * The live list: changing it changes the scan's items.
   */
  public List<ScanItem> getItems() {
    return items;
  }

  /**
   * Items keep the order they were added in.
   */
  @Override
  public void addItem(final ScanItem item) {
    items.add(item);
  }

  public boolean hasThirdPartyScanContent() {
    return hasThirdPartyScanContent;
  }

  public void setHasThirdPartyScanContent(final boolean hasThirdPartyScanContent) {
    this.hasThirdPartyScanContent = hasThirdPartyScanContent;
  }
}
