package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * The element values of an annotation (also the content of an annotation default, of a nested
 * annotation and of an array value).
 */
public class AnnotationData
{
  final List<AnnotationValueData> values = new ArrayList<>();

  void digest(final ClassFileDigest digest) {
    // The count is fed first, then each value in list order, and nested values recurse.
    digest.update(values.size());
    for (final AnnotationValueData value : values) {
      value.digest(digest);
    }
  }
}
