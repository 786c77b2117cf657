package com.telralix.cat.bomxray.common.collect

import org.springframework.core.annotation.AnnotationAwareOrderComparator

/**
 * Orders objects by Spring's `Ordered`/`@Order`/`@Priority`, lowest order value first. Objects
 * without any of them share the lowest precedence and compare equal, so a stable sort keeps their
 * insertion order.
 */
class PriorityComparator<T> : Comparator<T> {
  /**
   * Delegates to Spring's shared instance; this class holds no state, so one comparator can be
   * reused.
   */
  override fun compare(o1: T, o2: T): Int = AnnotationAwareOrderComparator.INSTANCE.compare(o1, o2)
}
