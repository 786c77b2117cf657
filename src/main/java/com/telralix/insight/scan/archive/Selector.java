package com.telralix.insight.scan.archive;

/**
 * Decides whether a path (relative, '/'-separated) is scanned or shown.
 */
public interface Selector
{
  /**
   * Result of a selection.
   */
  enum Selection
  {
    /** The path is selected. */
    SELECTED,
    /** The path matches an exclusion. */
    EXCLUDED,
    /** Inclusions are given and the path matches none of them. */
    NOT_INCLUDED
  }

  /**
   * The path is relative and '/'-separated, the form PathSelector patterns are matched against.
   */
  Selection isSelected(String path);

  /**
   * @return the name of this selector, recorded as the reason when it hides a path
   */
  String getName();
}
