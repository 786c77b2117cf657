/*
 * Builds an ASM tree of a class in which class names and type descriptors pass through
 * Relocation's normalizeName, normalizeDesc and normalizeNames before ASM stores them. The header,
 * outer class, inner classes and class-level annotations are normalized and then handed to the
 * stock ClassNode logic. Fields, methods and the module instead get Relocation node subclasses,
 * which the overrides create and attach themselves, since calling super would build plain ASM node
 * types.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.tree.ClassNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeDesc;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeName;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeNames;

public class Asm90RelocationClassNode
    extends ClassNode
{

  public Asm90RelocationClassNode() {
    super(Opcodes.ASM9);
  }

  @Override
  public void visit(
      final int version,
      final int access,
      final String name,
      final String signature,
      final String superName,
      final String[] interfaces)
  {
    // The signature also goes through normalizeDesc, so generic signatures are rewritten the same
    // way as descriptors.
    super.visit(
        version,
        access,
        normalizeName(name),
        normalizeDesc(signature),
        normalizeName(superName),
        normalizeNames(interfaces));
  }

  @Override
  public void visitOuterClass(
      final String owner,
      final String name,
      final String descriptor)
  {
    // Only owner and descriptor refer to classes; name is the enclosing method's name and stays as
    // is.
    super.visitOuterClass(normalizeName(owner), name, normalizeDesc(descriptor));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(normalizeDesc(desc), visible);
  }

  @Override
  public void visitInnerClass(
      final String name,
      final String outerName,
      final String innerName,
      final int access)
  {
    // innerName is the simple source name rather than an internal class name, so it is left
    // unchanged.
    super.visitInnerClass(normalizeName(name), normalizeName(outerName), innerName, access);
  }

  @Override
  public FieldVisitor visitField(
      final int access,
      final String name,
      final String desc,
      final String signature,
      final Object value)
  {
    Asm90RelocationFieldNode fieldNode = new Asm90RelocationFieldNode(
        access,
        name,
        normalizeDesc(desc),
        normalizeDesc(signature),
        value);
    // Added by hand because this override replaces ClassNode.visitField, which would otherwise
    // create and add the field node.
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(
      final int access,
      final String name,
      final String desc,
      final String signature,
      final String[] exceptions)
  {
    Asm90RelocationMethodNode mn = new Asm90RelocationMethodNode(access, name, normalizeDesc(desc), normalizeDesc(signature), normalizeNames(exceptions));
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(
      final String name,
      final int access,
      final String version)
  {
    // Assigned to the inherited module field, which is where ClassNode keeps the module
    // description.
    module = new Asm90RelocationModuleNode(name, access, version);
    return module;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(
      final int typeRef,
      final TypePath typePath,
      final String descriptor,
      final boolean visible)
  {
    return super.visitTypeAnnotation(typeRef, typePath, normalizeDesc(descriptor), visible);
  }

}
