/*
 * Builds an ASM 7 tree of a class in which class names, descriptors and signatures pass through
 * Relocation's normalizeName, normalizeDesc and normalizeNames before being stored, including
 * class-level type annotation descriptors. Field, method and module visits create the matching
 * Asm71Relocation nodes instead of plain tree nodes, so the events inside them are handled by
 * those classes. Member names, the outer method name and inner simple names stay unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v71.AnnotationVisitor;
import org.objectweb.asm.v71.FieldVisitor;
import org.objectweb.asm.v71.MethodVisitor;
import org.objectweb.asm.v71.ModuleVisitor;
import org.objectweb.asm.v71.Opcodes;
import org.objectweb.asm.v71.TypePath;
import org.objectweb.asm.v71.tree.ClassNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeDesc;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeName;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeNames;

/**
 * Deep relocation support meant for use with ASM 7.1.x.
 */
public class Asm71RelocationClassNode extends ClassNode
{
  public Asm71RelocationClassNode() {
    super(Opcodes.ASM7);
  }

  @Override
  public void visit(final int version, final int access, final String name, final String signature,
                    final String superName, final String[] interfaces)
  {
    // The signature goes through normalizeDesc like a descriptor; version and access flags are
    // kept as given.
    super.visit(version, access, normalizeName(name), normalizeDesc(signature), normalizeName(superName),
        normalizeNames(interfaces));
  }

  @Override
  public void visitOuterClass(final String owner, final String name, final String desc) {
    // Only owner and descriptor are normalized; the enclosing method name is kept.
    super.visitOuterClass(normalizeName(owner), name, normalizeDesc(desc));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(normalizeDesc(desc), visible);
  }

  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    // Binary names are normalized; the inner simple name is stored as is.
    super.visitInnerClass(normalizeName(name), normalizeName(outerName), innerName, access);
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String desc, final String signature,
                                 final Object value)
  {
    Asm71RelocationFieldNode fieldNode =
        new Asm71RelocationFieldNode(access, name, normalizeDesc(desc), normalizeDesc(signature), value);
    // Added to fields directly, since super would build and store a plain FieldNode instead.
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                   final String[] exceptions)
  {
    Asm71RelocationMethodNode mn = new Asm71RelocationMethodNode(access, name, normalizeDesc(desc), normalizeDesc(signature),
        normalizeNames(exceptions));
    // Added to methods directly for the same reason, with exception names normalized as an array.
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(String name, int access, String version) {
    // Sets the inherited module field, as ClassNode.visitModule does, but with a relocation module
    // node.
    module = new Asm71RelocationModuleNode(name, access, version);
    return module;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    // Only the descriptor is normalized; type reference and path are passed through.
    return super.visitTypeAnnotation(typeRef, typePath, normalizeDesc(descriptor), visible);
  }

}
