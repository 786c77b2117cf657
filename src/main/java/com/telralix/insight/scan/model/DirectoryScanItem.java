package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A scanned archive (or directory) with the items found inside it.
 */
public class DirectoryScanItem
    extends ScanItem
    implements ScanItemContainer
{
  private List<ScanItem> items = new ArrayList<>();

  @Override
  public void addItem(final ScanItem item) {
    // Items keep the order they were added in; duplicates are kept.
    items.add(item);
  }

  public List<ScanItem> getItems() {
    return items;
  }
}
