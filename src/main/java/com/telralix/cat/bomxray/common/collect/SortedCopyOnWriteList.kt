/*
 * Keeps distinct values in comparator order by replacing the whole list on each change, so an
 * iterator already handed out keeps walking the old snapshot.
 */
package com.telralix.cat.bomxray.common.collect

class SortedCopyOnWriteList<T : Any>(private val comparator: Comparator<T>) : Sequence<T> {

  private var values: List<T> = emptyList()

  val isEmpty get() = values.isEmpty()

  fun add(value: T): Boolean {
    // Duplicates are judged by equals, not by the comparator, and each add re-sorts a full copy of
    // the list.
    if (!values.contains(value)) {
      val sorted = values
          .toMutableList()
          .apply {
            add(value)
            sortWith(comparator)
          }

      values = sorted

      return true
    }
    else {
      return false
    }
  }

  fun remove(value: T): Boolean {
    if (values.contains(value)) {
      values = values.filter { it != value }

      return true
    }
    else {
      return false
    }
  }

  override fun iterator(): Iterator<T> {
    return values.iterator()
  }
}
