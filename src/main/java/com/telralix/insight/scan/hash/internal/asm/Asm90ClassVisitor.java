/*
 * Builds a ClassData model of one class as an ASM reader drives the visit callbacks, then hashes
 * that model in digest(). Each member or annotation callback wraps its arguments in a data object
 * and adds it to classData. It then returns a child visitor bound to the object that addField,
 * addMethod, addAnnotation or a similar call hands back, so nested events land on the right entry.
 * Callbacks left empty record nothing, so that content has no part in the hash. digest() reads
 * classData as it stands, so it belongs after the reader has finished visiting.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.security.NoSuchAlgorithmException;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.TypePath;

public class Asm90ClassVisitor
    extends ClassVisitor
{
  /**
   * Shared with every child visitor this class returns; it fills up over the whole visit and is
   * what digest() hashes.
   */
  private final ClassData classData = new ClassData();

  Asm90ClassVisitor(final int api) {
    super(api);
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
    classData.setHeader(
        new ClassHeaderData(
            access,
            name,
            signature,
            superName,
            interfaces));
  }

  @Override
  public FieldVisitor visitField(
      final int access,
      final String name,
      final String descriptor,
      final String signature,
      final Object value)
  {
    return new Asm90FieldVisitor(api, classData.addField(new FieldData(access, name, descriptor, signature, value)));
  }

  @Override
  public MethodVisitor visitMethod(
      final int access,
      final String name,
      final String descriptor,
      final String signature,
      final String[] exceptions)
  {
    // classData.methods.size() is evaluated before addMethod runs, because Java evaluates
    // arguments first, so the index is the count of methods already recorded, e.g. 2 for the third
    // method visited.
    return new Asm90MethodVisitor(
        api,
        classData.addMethod(
            new MethodData(
                access,
                name,
                descriptor,
                signature,
                classData.methods.size(),
                exceptions)
        )
    );
  }

  @Override
  public void visitInnerClass(
      final String name,
      final String outerName,
      final String innerName,
      final int access)
  {
    // Same position scheme as methods: the index is the number of inner class entries recorded
    // before this one.
    classData.addInnerClass(new InnerClassData(name, outerName, innerName, access, classData.innerClasses.size()));
  }

  @Override
  public ModuleVisitor visitModule(
      final String name,
      final int access,
      final String version)
  {
    return new Asm90ModuleVisitor(api, classData.setModule(new ModuleData(name, access, version)));
  }

  @Override
  public void visitOuterClass(
      final String owner, final String name,
      final String descriptor)
  {
    classData.setOuterClass(
        new OuterClassData(
            owner,
            name,
            descriptor));
  }

  @Override
  public AnnotationVisitor visitAnnotation(
      final String descriptor,
      final boolean visible)
  {
    return new Asm90AnnotationVisitor(api, classData.addAnnotation(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(
      final int typeRef,
      final TypePath typePath,
      final String descriptor,
      final boolean visible)
  {
    return new Asm90AnnotationVisitor(api, classData.addTypeAnnotation(
        new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  /**
   * The source file name and debug data are not recorded, so they cannot change the digest.
   */
  @Override
  public void visitSource(String source, String debug) {
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    /* non-standard attributes are ignored */
  }

  @Override
  public void visitNestHost(String nestHost) {
  }

  @Override
  public void visitNestMember(String nestMember) {
  }

  @Override
  public void visitPermittedSubclass(String permittedSubclass) {
    // The name goes through Relocation.normalizeName before it is stored, the same normalization
    // the relocation class nodes apply to class names.
    classData.addPermittedSubclass(Relocation.normalizeName(permittedSubclass));
  }

  /**
   * A fresh ClassFileDigest is made per call; classData writes its parts into it and
   * digester.digest() yields the resulting bytes.
   */
  public byte[] digest() throws NoSuchAlgorithmException {
    ClassFileDigest digester = new ClassFileDigest();
    classData.digest(digester);
    return digester.digest();
  }

}
