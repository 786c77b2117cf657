/*
 * Turns the events of one ASM 6.0 class replay into a ClassData tree and hashes that tree through
 * ClassFileDigest. The header, fields, methods, inner and outer class, module, annotations and
 * type annotations are each added to the shared classData. The visitors returned for fields,
 * methods, modules and annotations write into the object just added. digest() hashes whatever
 * classData holds when it is called, so it belongs after the replay. Asm60ClassNode feeds this
 * visitor a whole class, a header alone, one field or one method.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.security.NoSuchAlgorithmException;

import org.objectweb.asm.v60.AnnotationVisitor;
import org.objectweb.asm.v60.Attribute;
import org.objectweb.asm.v60.ClassVisitor;
import org.objectweb.asm.v60.FieldVisitor;
import org.objectweb.asm.v60.MethodVisitor;
import org.objectweb.asm.v60.ModuleVisitor;
import org.objectweb.asm.v60.TypePath;

/**
 * Collects class structure into ClassData for ASM 6.0 (class files up to Java 9) and leaves out
 * source and custom attributes, so the digest ignores them.
 */
public class Asm60ClassVisitor
    extends ClassVisitor
{
  private final ClassData classData = new ClassData();


  /**
   * Creates a new {@link ClassVisitor}.
   *
   * @param api the ASM API version implemented by this visitor.
   */
  Asm60ClassVisitor(final int api) {
    super(api);
  }

  @Override
  public void visit(final int version, final int access, final String name,
                    final String signature, final String superName,
                    final String[] interfaces)
  {
    // The version is not kept, so two classes that differ only in class-file version digest the
    // same.
    classData.setHeader(new ClassHeaderData(access, name, signature, superName, interfaces));
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String descriptor,
                                 final String signature, final Object value)
  {
    return new Asm60FieldVisitor(api, classData.addField(new FieldData(access, name, descriptor, signature, value)));
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                                   final String signature, final String[] exceptions)
  {
    // Each method's index is the count of methods already added: 0 for the first, 1 for the next,
    // and so on.
    return new Asm60MethodVisitor(api, classData
        .addMethod(new MethodData(access, name, descriptor, signature, classData.methods.size(), exceptions)));
  }

  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    // Inner classes are numbered the same way, by how many came before.
    classData.addInnerClass(new InnerClassData(name, outerName, innerName, access, classData.innerClasses.size()));
  }

  @Override
  public ModuleVisitor visitModule(final String name, final int access, final String version) {
    return new Asm60ModuleVisitor(api, classData.setModule(new ModuleData(name, access, version)));
  }

  @Override
  public void visitOuterClass(final String owner, final String name, final String descriptor) {
    classData.setOuterClass(new OuterClassData(owner, name, descriptor));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm60AnnotationVisitor(api, classData.addAnnotation(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath,
                                               final String descriptor, final boolean visible)
  {
    return new Asm60AnnotationVisitor(api, classData
        .addTypeAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public void visitSource(final String source, final String debug) {
    // ignored
  }

  @Override
  public void visitAttribute(final Attribute attribute) {
    // ignored
  }

  /**
   * Each call uses a new ClassFileDigest, so a second call hashes classData again from scratch.
   */
  public byte[] digest() throws NoSuchAlgorithmException {
    ClassFileDigest digester = new ClassFileDigest();
    classData.digest(digester);
    return digester.digest();
  }

}
