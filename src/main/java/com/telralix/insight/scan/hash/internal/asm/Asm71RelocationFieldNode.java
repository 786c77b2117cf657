/*
 * Records one field into a FieldNode at the ASM7 API level and passes each annotation and
 * type-annotation descriptor through normalizeDesc first. The field's own descriptor, signature
 * and constant value reach FieldNode unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v71.AnnotationVisitor;
import org.objectweb.asm.v71.Opcodes;
import org.objectweb.asm.v71.TypePath;
import org.objectweb.asm.v71.tree.FieldNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeDesc;

/**
 * Field node whose annotation descriptors go through Relocation.
 */
public class Asm71RelocationFieldNode
    extends FieldNode
{
  public Asm71RelocationFieldNode(final int access, final String name, final String desc, final String signature,
                                  final Object value)
  {
    super(Opcodes.ASM7, access, name, desc, signature, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    // Only the descriptor changes. The returned visitor is FieldNode's own, so element values are
    // stored as visited.
    return super.visitAnnotation(normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc,
                                               final boolean visible)
  {
    return super.visitTypeAnnotation(typeRef, typePath, normalizeDesc(desc), visible);
  }
}
