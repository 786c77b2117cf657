/*
 * Records the annotations and type annotations of one field into its FieldData. Each one goes
 * through a new Asm60AnnotationVisitor that fills the annotation data just added. The field's
 * access, name, descriptor, signature and value are already in FieldData when this visitor is
 * made. Non-standard attributes are dropped, so they never change the field's hash.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.AnnotationVisitor;
import org.objectweb.asm.v60.Attribute;
import org.objectweb.asm.v60.FieldVisitor;
import org.objectweb.asm.v60.TypePath;

public class Asm60FieldVisitor
    extends FieldVisitor
{
  private final FieldData fieldData;

  Asm60FieldVisitor(final int api, final FieldData fieldData) {
    super(api);
    this.fieldData = fieldData;
  }

  /**
   * Both add overloads pass on whatever FieldData returns, and the annotation visitor fills that
   * returned object.
   */
  private FieldMethodAnnotationData add(final FieldMethodAnnotationData annotationData) {
    return fieldData.addAnnotation(annotationData);
  }

  private TypeAnnotationData add(final TypeAnnotationData annotationData) {
    return fieldData.addTypeAnnotation(annotationData);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm60AnnotationVisitor(api, add(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath,
                                               final String descriptor, final boolean visible)
  {
    return new Asm60AnnotationVisitor(api, add(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public void visitAttribute(final Attribute attribute) {
    // ignored
  }

}
