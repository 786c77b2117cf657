/*
 * Collects the annotations and type annotations on one field into the FieldData it was given,
 * which Asm90ClassVisitor has already added to its ClassData. Each annotation event creates a data
 * object, stores it through one of the add overloads and returns an Asm90AnnotationVisitor that
 * fills in the stored object, while attributes are dropped.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.TypePath;

public class Asm90FieldVisitor
    extends FieldVisitor
{
  private final FieldData fieldData;

  Asm90FieldVisitor(int api, FieldData fieldData)
  {
    super(api);
    this.fieldData = fieldData;
  }

  /**
   * The overload is picked by the argument's static type; what fieldData hands back is the object
   * the annotation visitor then fills.
   */
  private FieldMethodAnnotationData add(final FieldMethodAnnotationData annotationData) {
    return fieldData.addAnnotation(annotationData);
  }

  private TypeAnnotationData add(final TypeAnnotationData annotationData) {
    return fieldData.addTypeAnnotation(annotationData);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, add(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, add(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public void visitAttribute(Attribute attribute) {
  }

}
