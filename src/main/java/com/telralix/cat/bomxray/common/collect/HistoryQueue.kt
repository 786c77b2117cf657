/*
 * A work queue that admits each item at most once over its lifetime. A set records every item ever
 * inserted, and insertion at either end is refused for recorded items, even after they were polled
 * or removed. Collection operations act only on pending items. Call reset to forget the history
 * and allow items to be queued again.
 */
package com.telralix.cat.bomxray.common.collect

import com.google.common.collect.ImmutableSet
import java.util.concurrent.ConcurrentLinkedDeque
import mu.KotlinLogging

/**
 * Queue which also maintains history.
 */
class HistoryQueue<T> : MutableCollection<T> {

  companion object {
    private val log = KotlinLogging.logger {}
  }

  private val queue: ConcurrentLinkedDeque<T> = ConcurrentLinkedDeque()

  /**
   * Insertion-ordered record of every accepted item; only reset empties it, so polled items stay
   * blocked.
   */
  private val memory: LinkedHashSet<T> = LinkedHashSet()

  constructor()

  constructor(items: Collection<T>) : this() {
    addAll(items)
  }

  override val size: Int
    get() = queue.size

  /**
   * Throws NoSuchElementException when no items are pending.
   */
  val first: T
    get() = queue.first()

  val last: T
    get() = queue.last()

  val history: Set<T>
    get() = ImmutableSet.copyOf(memory)

  override fun contains(element: T): Boolean {
    return queue.contains(element)
  }

  override fun containsAll(elements: Collection<T>): Boolean {
    return queue.containsAll(elements)
  }

  override fun isEmpty(): Boolean {
    return queue.isEmpty()
  }

  override fun iterator(): MutableIterator<T> {
    return queue.iterator()
  }

  private fun insert(item: T, first: Boolean): Boolean {
    if (!memory.contains(item)) {
      // push puts the item at the head so it is polled next, while append sends it to the tail.
      if (first) {
        queue.addFirst(item)
      }
      else {
        queue.addLast(item)
      }
      memory.add(item)
      return true
    }
    else {
      log.trace { "Ignoring item; previously queued: $item" }
      return false
    }
  }

  fun push(item: T): Boolean {
    return insert(item, true)
  }

  fun append(item: T): Boolean {
    return insert(item, false)
  }

  fun poll(): T? {
    return queue.poll()
  }

  override fun add(element: T): Boolean {
    return append(element)
  }

  /**
   * Returns true if at least one element was new; for example, adding [a, b] when a was seen
   * before still yields true.
   */
  override fun addAll(elements: Collection<T>): Boolean {
    var added = false

    elements.forEach {
      if (add(it)) {
        added = true
      }
    }

    return added
  }

  /**
   * Leaves the history intact, so cleared items still cannot be queued again.
   */
  override fun clear() {
    queue.clear()
  }

  fun reset() {
    clear()
    memory.clear()
  }

  override fun remove(element: T): Boolean {
    return queue.remove(element)
  }

  override fun removeAll(elements: Collection<T>): Boolean {
    return queue.removeAll(elements.toSet())
  }

  override fun retainAll(elements: Collection<T>): Boolean {
    return queue.retainAll(elements.toSet())
  }

  fun asSequence(): Sequence<T> {
    // Drains the queue while iterating
    return sequence {
      while (true) {
        val element = queue.poll() ?: break
        yield(element)
      }
    }
  }

  override fun toString(): String {
    return "${javaClass.simpleName}(queue=$queue, history=$memory)"
  }
}
