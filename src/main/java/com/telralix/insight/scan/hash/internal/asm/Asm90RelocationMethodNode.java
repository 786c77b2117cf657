/*
 * Sits in front of MethodNode: each overridden call rewrites internal names with normalizeName and
 * descriptors with normalizeDesc, then lets MethodNode store the call as usual. Member names,
 * opcodes, labels and plain operands are kept. The constructor stores the method's own descriptor,
 * signature and exceptions as given.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.tree.MethodNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeDesc;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeName;

/**
 * Method node whose annotation descriptors and the type names in its instructions (owners,
 * descriptors, class constants, method handles, caught exceptions) go through Relocation, so a
 * class that refers to its own package reads the same after a move.
 */
public class Asm90RelocationMethodNode
    extends MethodNode
{
  public Asm90RelocationMethodNode(final int access, final String name, final String desc, final String signature,
                                   final String[] exceptions)
  {
    super(Opcodes.ASM9, access, name, desc, signature, exceptions);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc,
                                               final boolean visible)
  {
    return super.visitTypeAnnotation(typeRef, typePath, normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
    return super.visitParameterAnnotation(parameter, normalizeDesc(desc), visible);
  }

  @Override
  public void visitTypeInsn(final int opcode, final String type) {
    super.visitTypeInsn(opcode, normalizeName(type));
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
    // Owner is an internal name and desc is a field descriptor, hence the two normalizers. The
    // field name is kept.
    super.visitFieldInsn(opcode, normalizeName(owner), name, normalizeDesc(desc));
  }

  @Override
  public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
                              final boolean itf)
  {
    super.visitMethodInsn(opcode, normalizeName(owner), name, normalizeDesc(desc), itf);
  }

  @Override
  public void visitInvokeDynamicInsn(final String name, final String desc, final Handle bsm, final Object... bsmArgs) {
    // A new array is filled so the caller's bsmArgs stays as it was, and each argument is
    // normalized on its own, in order.
    Object[] args = new Object[bsmArgs.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = normalizeConstant(bsmArgs[i]);
    }
    // The cast holds because normalizeConstant returns a Handle for a Handle and null for null.
    // The call-site name is kept.
    super.visitInvokeDynamicInsn(name, normalizeDesc(desc), (Handle) normalizeConstant(bsm), args);
  }

  @Override
  public void visitLdcInsn(final Object value) {
    // Class constants, method type constants and handles are rewritten, while numbers and strings
    // pass through unchanged.
    super.visitLdcInsn(normalizeConstant(value));
  }

  @Override
  public void visitMultiANewArrayInsn(final String desc, final int dims) {
    super.visitMultiANewArrayInsn(normalizeDesc(desc), dims);
  }

  @Override
  public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
    // Only the caught type changes. Start, end and handler stay the Label objects that MethodNode
    // tracks.
    super.visitTryCatchBlock(start, end, handler, normalizeName(type));
  }

  /**
   * Class and method types and method handles get their names normalized; other constants are
   * returned as they are.
   */
  private static Object normalizeConstant(final Object value) {
    if (value instanceof Type) {
      // Type.getType on the normalized descriptor keeps the kind, so an object, array or method
      // type comes back as the same kind.
      return Type.getType(normalizeDesc(((Type) value).getDescriptor()));
    }
    if (value instanceof Handle) {
      Handle handle = (Handle) value;
      // Handle is immutable, so a new one is built: tag, member name and interface flag are
      // copied, and owner and descriptor are normalized.
      return new Handle(handle.getTag(), normalizeName(handle.getOwner()), handle.getName(),
          normalizeDesc(handle.getDesc()), handle.isInterface());
    }
    return value;
  }
}
