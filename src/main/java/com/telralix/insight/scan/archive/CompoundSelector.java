package com.telralix.insight.scan.archive;

/**
 * Selects a path only when all its selectors do: any exclusion excludes it, otherwise any missing
 * inclusion leaves it not included.
 */
public class CompoundSelector
    implements Selector
{
  private final String name;

  private final Selector[] selectors;

  public CompoundSelector(final String name, final Selector... selectors) {
    this.name = name;
    this.selectors = selectors;
  }

  @Override
  public Selection isSelected(final String path) {
    // With no selectors, every path is selected.
    Selection result = Selection.SELECTED;
    for (Selector selector : selectors) {
      Selection selection = selector.isSelected(path);
      if (Selection.EXCLUDED.equals(selection)) {
        // An exclusion wins at once; later selectors are not asked.
        return selection;
      }
      if (Selection.NOT_INCLUDED.equals(selection)) {
        result = selection;
      }
    }
    return result;
  }

  @Override
  public String getName() {
    return name;
  }
}
