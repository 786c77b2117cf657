/*
 * Feeds an annotation's descriptor, then its visibility as int 1 or 0, then the parent class's
 * part of the digest.
 */
package com.telralix.insight.scan.hash.internal.asm;

/**
 * An annotation on a class, field, method or method parameter.
 */
public class FieldMethodAnnotationData
    extends AnnotationData
{
  private final String descriptor;

  private final boolean visible;

  public FieldMethodAnnotationData(final String descriptor, final boolean visible) {
    this.descriptor = descriptor;
    this.visible = visible;
  }

  @Override
  void digest(final ClassFileDigest digest) {
    digest.update(descriptor);
    digest.update(visible);
    super.digest(digest);
  }
}
