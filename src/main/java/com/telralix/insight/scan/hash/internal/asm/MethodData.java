/*
 * Collects one method's declaration, annotation default, annotations, per-parameter annotations
 * and instruction texts. digest feeds them, behind a "method" tag, in that fixed order.
 * Instructions are stored as strings built when they are recorded, so operand objects are not
 * kept. Parameter annotations are grouped by parameter index.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A method: declaration, annotations and, when the method was visited with its code, the
 * instructions (one text per instruction, labels numbered by first use).
 */
public class MethodData
{
  private final int access;

  private final String name;

  private final String descriptor;

  private final String signature;

  private final int index;

  private final String[] exceptions;

  private AnnotationData annotationDefault;

  private final List<FieldMethodAnnotationData> annotations = new ArrayList<>();

  private final List<TypeAnnotationData> typeAnnotations = new ArrayList<>();

  /**
   * A TreeMap, so digest walks parameters in ascending index order, whatever order their
   * annotations were added in.
   */
  private final Map<Integer, List<FieldMethodAnnotationData>> parameterAnnotations = new TreeMap<>();

  private final List<String> instructions = new ArrayList<>();

  public MethodData(final int access, final String name, final String descriptor, final String signature,
                    final int index, final String[] exceptions)
  {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.index = index;
    this.exceptions = exceptions;
  }

  AnnotationData setAnnotationDefault(final AnnotationData annotationDefault) {
    this.annotationDefault = annotationDefault;
    return annotationDefault;
  }

  FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotation) {
    annotations.add(annotation);
    return annotation;
  }

  TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotation) {
    typeAnnotations.add(annotation);
    return annotation;
  }

  FieldMethodAnnotationData addParameterAnnotation(final int parameter, final FieldMethodAnnotationData annotation) {
    // Creates the parameter's list on first use; further annotations on that parameter append in
    // call order.
    parameterAnnotations.computeIfAbsent(parameter, p -> new ArrayList<>()).add(annotation);
    return annotation;
  }

  /**
   * Records one instruction (or label, or try-catch block) as its opcode or kind followed by its
   * operands.
   */
  void addInstruction(final Object kind, final Object... operands) {
    // The text starts with the kind as String.valueOf gives it, then each operand as its
    // valueString. For example, kind 18 with operand Integer 5 gives "18 Integer:5", and a null
    // operand appends "null".
    StringBuilder text = new StringBuilder(String.valueOf(kind));
    for (final Object operand : operands) {
      text.append(' ').append(ClassFileDigest.valueString(operand));
    }
    instructions.add(text.toString());
  }

  void digest(final ClassFileDigest digest) {
    digest.update("method");
    digest.update(index);
    digest.update(access);
    digest.update(name);
    digest.update(descriptor);
    digest.update(signature);
    digest.update(exceptions);
    // A presence flag (1 or 0) comes before the default and marks whether its bytes follow.
    digest.update(annotationDefault != null);
    if (annotationDefault != null) {
      annotationDefault.digest(digest);
    }
    ClassData.digestAll(digest, annotations);
    ClassData.digestAll(digest, typeAnnotations);
    // The count of annotated parameters comes first, then for each parameter its index and its
    // annotation list.
    digest.update(parameterAnnotations.size());
    for (final Map.Entry<Integer, List<FieldMethodAnnotationData>> entry : parameterAnnotations.entrySet()) {
      digest.update(entry.getKey());
      ClassData.digestAll(digest, entry.getValue());
    }
    // Instructions go as an array: their count, then each text length-prefixed, so a method
    // without code feeds 0.
    digest.update(instructions.toArray(new String[0]));
  }
}
