/*
 * Turns one ASM 6.0 method replay into entries in a MethodData. Annotation callbacks open
 * Asm60AnnotationVisitors over the data just added. Each instruction callback calls addInstruction
 * with its opcode, or a tag such as "label" or "try", and its operands. Every call that names a
 * Label, whether a jump, switch, label mark or try block, shares one numbering from the labels
 * map.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.v60.AnnotationVisitor;
import org.objectweb.asm.v60.Attribute;
import org.objectweb.asm.v60.Handle;
import org.objectweb.asm.v60.Label;
import org.objectweb.asm.v60.MethodVisitor;
import org.objectweb.asm.v60.Opcodes;
import org.objectweb.asm.v60.TypePath;

/**
 * Records a method's annotations and instructions into its MethodData. Labels are recorded by
 * number in order of first use, so only the shape of the control flow counts. Frames, line numbers,
 * local variable names, max stack/locals, code annotations and non-standard attributes are left
 * out.
 */
public class Asm60MethodVisitor
    extends MethodVisitor
{
  private final MethodData methodData;

  /**
   * Keyed by identity so each Label object gets its own number. There is one map per visitor, so
   * numbering starts again at L0 for each method.
   */
  private final Map<Label, Integer> labels = new IdentityHashMap<>();

  Asm60MethodVisitor(final int api, final MethodData methodData) {
    super(api);
    this.methodData = methodData;
  }

  private String label(final Label label) {
    // computeIfAbsent reads size() before inserting, so the first new label gets 0 and the second
    // gets 1. For example, a forward jump to an unseen label after one other label gives "L1", and
    // the later visitLabel for it reuses "L1".
    return "L" + labels.computeIfAbsent(label, l -> labels.size());
  }

  /**
   * Keeps the array's order and numbers any new labels from left to right.
   */
  private String[] labels(final Label[] labels) {
    String[] names = new String[labels.length];
    for (int i = 0; i < labels.length; i++) {
      names[i] = label(labels[i]);
    }
    return names;
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    // The annotation default is a bare AnnotationData with no name or descriptor, and the visitor
    // fills whatever setAnnotationDefault returns.
    return new Asm60AnnotationVisitor(api, methodData.setAnnotationDefault(new AnnotationData()));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm60AnnotationVisitor(api, methodData.addAnnotation(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor,
                                               final boolean visible)
  {
    return new Asm60AnnotationVisitor(api,
        methodData.addTypeAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String descriptor, final boolean visible) {
    return new Asm60AnnotationVisitor(api,
        methodData.addParameterAnnotation(parameter, new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public void visitAttribute(final Attribute attribute) {
    // non-standard attributes are ignored
  }

  @Override
  public void visitInsn(final int opcode) {
    methodData.addInstruction(opcode);
  }

  @Override
  public void visitIntInsn(final int opcode, final int operand) {
    methodData.addInstruction(opcode, operand);
  }

  @Override
  public void visitVarInsn(final int opcode, final int var) {
    methodData.addInstruction(opcode, var);
  }

  @Override
  public void visitTypeInsn(final int opcode, final String type) {
    methodData.addInstruction(opcode, type);
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
    methodData.addInstruction(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
                              final boolean isInterface)
  {
    methodData.addInstruction(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitInvokeDynamicInsn(final String name, final String descriptor, final Handle bootstrapMethodHandle,
                                     final Object... bootstrapMethodArguments)
  {
    // This callback has no opcode parameter, so INVOKEDYNAMIC is supplied here; the bootstrap
    // handle and arguments are stored as given.
    methodData.addInstruction(Opcodes.INVOKEDYNAMIC, name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(final int opcode, final Label label) {
    methodData.addInstruction(opcode, label(label));
  }

  @Override
  public void visitLabel(final Label label) {
    // A label mark is stored as the tag "label" plus its number, so what counts is where a label
    // sits among the instructions, not its offset.
    methodData.addInstruction("label", label(label));
  }

  @Override
  public void visitLdcInsn(final Object value) {
    // The LDC, IINC, switch and MULTIANEWARRAY callbacks carry no opcode, so each one passes its
    // Opcodes constant.
    methodData.addInstruction(Opcodes.LDC, value);
  }

  @Override
  public void visitIincInsn(final int var, final int increment) {
    methodData.addInstruction(Opcodes.IINC, var, increment);
  }

  @Override
  public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
    // The default label is numbered before the case labels, so a new default label gets the lower
    // number.
    methodData.addInstruction(Opcodes.TABLESWITCH, min, max, label(dflt), labels(labels));
  }

  @Override
  public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
    methodData.addInstruction(Opcodes.LOOKUPSWITCH, label(dflt), keys, labels(labels));
  }

  @Override
  public void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {
    methodData.addInstruction(Opcodes.MULTIANEWARRAY, descriptor, numDimensions);
  }

  @Override
  public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
    // Start, end and handler are numbered in that order; type is passed on as given.
    methodData.addInstruction("try", label(start), label(end), label(handler), type);
  }
}
