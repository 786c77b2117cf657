/*
 * Fills an AnnotationData with the element values that ASM 6.0 reports for one annotation, adding
 * each through a ListPopulator over that data's values list. Nested annotations and arrays each
 * get a new visitor, which writes into the AnnotationValueData just added. Named element values
 * are ordered with AnnotationValueData.COMPARATOR.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.AnnotationVisitor;

public class Asm60AnnotationVisitor
    extends AnnotationVisitor
{
  private final ListPopulator<AnnotationValueData> annotationValues;

  Asm60AnnotationVisitor(final int api, final AnnotationData annotationData) {
    this(api, annotationData, true);
  }

  private Asm60AnnotationVisitor(final int api, final AnnotationData annotationData, final boolean normalizeOrder) {
    super(api);
    annotationValues = new ListPopulator<AnnotationValueData>(annotationData.values, normalizeOrder ? AnnotationValueData.COMPARATOR : null);
  }

  private AnnotationValueData add(AnnotationValueData annotationValue) {
    return annotationValues.add(annotationValue);
  }

  @Override
  public void visit(final String name, final Object value) {
    add(new AnnotationValueData(name, null, value));
  }

  @Override
  public void visitEnum(final String name, final String descriptor, final String value) {
    add(new AnnotationValueData(name, descriptor, value));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String name, final String descriptor) {
    return new Asm60AnnotationVisitor(api, add(new AnnotationValueData(name, descriptor)));
  }

  @Override
  public AnnotationVisitor visitArray(final String name) {
    // Array visitors pass no comparator, so array elements are not sorted by name or value the way
    // annotation elements are.
    return new Asm60AnnotationVisitor(api, add(new AnnotationValueData(name, null)), false);
  }
}
