package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;
import java.util.List;

/**
 * Adds elements to a list, keeping it sorted when a comparator is given (an element goes after
 * the ones it compares equal to), else in the order they come.
 */
public class ListPopulator<T>
{
  private final List<T> target;

  private final Comparator<T> comparator;

  public ListPopulator(final List<T> target, final Comparator<T> comparator) {
    this.target = target;
    this.comparator = comparator;
  }

  /**
   * Expects target already sorted. Scans back from the end: adding 3 to [1, 3, 5] gives [1, 3, 3,
   * 5] with the new 3 third.
   */
  public T add(final T element) {
    int i = target.size();
    if (comparator != null) {
      while (i > 0 && comparator.compare(target.get(i - 1), element) > 0) {
        i--;
      }
    }
    target.add(i, element);
    return element;
  }
}
