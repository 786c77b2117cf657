package com.telralix.insight.scan.model;

/**
 * Something that {@link ScanItem}s are added to: the scan itself or a directory/archive item.
 */
public interface ScanItemContainer
{
  /**
   * Takes one item at a time. Nesting comes from directory and archive items being containers
   * themselves.
   */
  void addItem(ScanItem item);
}
