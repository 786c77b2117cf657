/*
 * Builds an ASM 6 tree of a class in which class names, descriptors and signatures pass through
 * Relocation's normalizeName, normalizeDesc and normalizeNames before being stored. Field, method
 * and module visits create the matching Asm60Relocation nodes instead of plain tree nodes, so the
 * events inside them are handled by those classes. Field names, method names, the outer method
 * name and inner simple names are stored unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.AnnotationVisitor;
import org.objectweb.asm.v60.FieldVisitor;
import org.objectweb.asm.v60.MethodVisitor;
import org.objectweb.asm.v60.ModuleVisitor;
import org.objectweb.asm.v60.Opcodes;
import org.objectweb.asm.v60.tree.ClassNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeDesc;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeName;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeNames;

/**
 * Deep relocation support meant for use with ASM 6.0.x.
 */
public class Asm60RelocationClassNode extends ClassNode
{

  public Asm60RelocationClassNode() {
    super(Opcodes.ASM6);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The signature goes through normalizeDesc like a descriptor; version and access flags are
    // kept as given.
    super.visit(version, access, normalizeName(name), normalizeDesc(signature), normalizeName(superName), normalizeNames(interfaces));
  }

  @Override
  public void visitOuterClass(final String owner, final String name, final String desc) {
    super.visitOuterClass(normalizeName(owner), name, normalizeDesc(desc));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(normalizeDesc(desc), visible);
  }

  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    super.visitInnerClass(normalizeName(name), normalizeName(outerName), innerName, access);
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
    // Added to fields directly rather than through super, which would build and store a plain
    // FieldNode.
    Asm60RelocationFieldNode fieldNode = new Asm60RelocationFieldNode(access, name, normalizeDesc(desc), normalizeDesc(signature), value);
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    // Added to methods directly for the same reason; exception names are normalized as an array.
    Asm60RelocationMethodNode mn = new Asm60RelocationMethodNode(access, name, normalizeDesc(desc), normalizeDesc(signature), normalizeNames(exceptions));
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(String name, int access, String version) {
    // Sets the inherited module field, as ClassNode.visitModule does, but with a relocation module
    // node.
    module = new Asm60RelocationModuleNode(name, access, version);
    return module;
  }


}
