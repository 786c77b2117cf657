/*
 * Holds one field's declaration, constant value and annotations; digest feeds the declaration,
 * then the value, then both annotation lists, each with its count.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * A field: declaration, constant value and annotations.
 */
public class FieldData
{
  private final int access;

  private final String name;

  private final String descriptor;

  private final String signature;

  /**
   * May be null; digest then feeds -1 in its place.
   */
  private final Object value;

  private final List<FieldMethodAnnotationData> annotations = new ArrayList<>();

  private final List<TypeAnnotationData> typeAnnotations = new ArrayList<>();

  public FieldData(final int access, final String name, final String descriptor, final String signature,
                   final Object value)
  {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.value = value;
  }

  public FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotation) {
    annotations.add(annotation);
    return annotation;
  }

  public TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotation) {
    typeAnnotations.add(annotation);
    return annotation;
  }

  void digest(final ClassFileDigest digest) {
    digest.update("field");
    digest.update(access);
    digest.update(name);
    digest.update(descriptor);
    digest.update(signature);
    // The value is fed as kind and text: Integer 1 gives "Integer:1" and String "1" gives
    // "String:1".
    digest.updateValue(value);
    ClassData.digestAll(digest, annotations);
    ClassData.digestAll(digest, typeAnnotations);
  }
}
