package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * One element value of an annotation: a constant or class (value), an enum (descriptor and value
 * name), or a nested annotation / array whose own values fill this data.
 */
public class AnnotationValueData
    extends AnnotationData
{
  /**
   * Orders element values by name, then descriptor, then value, so the order they are written in
   * the source does not matter.
   */
  static final Comparator<AnnotationValueData> COMPARATOR = Comparator
      .comparing((AnnotationValueData data) -> data.name, Comparator.nullsFirst(Comparator.naturalOrder()))
      .thenComparing(data -> data.descriptor, Comparator.nullsFirst(Comparator.naturalOrder()))
      .thenComparing(data -> ClassFileDigest.valueString(data.value), Comparator.nullsFirst(Comparator.naturalOrder()));

  /**
   * Null for array elements, which carry no element name.
   */
  private final String name;

  /**
   * Null for constants and arrays, and set for enums and nested annotations.
   */
  private final String descriptor;

  private final Object value;

  public AnnotationValueData(final String name, final String descriptor, final Object value) {
    this.name = name;
    this.descriptor = descriptor;
    this.value = value;
  }

  /**
   * For nested annotations and arrays, whose content is the inherited value list rather than a
   * single value.
   */
  public AnnotationValueData(final String name, final String descriptor) {
    this(name, descriptor, null);
  }

  @Override
  void digest(final ClassFileDigest digest) {
    // The name, descriptor and value come first, then the nested values through super, so an enum
    // differs from a nested group of the same name.
    digest.update(name);
    digest.update(descriptor);
    digest.updateValue(value);
    super.digest(digest);
  }
}
