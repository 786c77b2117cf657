/*
 * Wraps a parsed ASM 6.0 ClassNode and produces each AsmClassNode digest by replaying the node, or
 * one part of it, into a fresh Asm60ClassVisitor and returning that visitor's digest. The full
 * node serves the bytecode, type, field and method digests. A copy stripped of instructions serves
 * the signature digests. Each digest method builds its own visitor, so the methods can be called
 * in any order and more than once.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.v60.Opcodes;
import org.objectweb.asm.v60.tree.ClassNode;
import org.objectweb.asm.v60.tree.FieldNode;
import org.objectweb.asm.v60.tree.MethodNode;

/**
 * AsmClassNode for classes read with ASM 6.0 (up to Java 9).
 */
public class Asm60ClassNode
    implements AsmClassNode
{
  private final int api;

  private final ClassNode classNode;

  /**
   * A copy of the class whose methods have no instructions, for the digests without code.
   */
  private final ClassNode withoutCode;

  public Asm60ClassNode(final ClassNode classNode) {
    this.api = Opcodes.ASM6;
    this.classNode = classNode;
    // The copy is made once, by replaying the node into it. Clearing each method's instruction
    // list afterwards removes the code but leaves method headers and annotations in place.
    this.withoutCode = new ClassNode(api);
    classNode.accept(withoutCode);
    for (final MethodNode method : withoutCode.methods) {
      method.instructions.clear();
    }
  }

  @Override
  public byte[] digestBytecode() throws NoSuchAlgorithmException {
    Asm60ClassVisitor visitor = new Asm60ClassVisitor(api);
    classNode.accept(visitor);
    return visitor.digest();
  }

  @Override
  public byte[] digestSignature() throws NoSuchAlgorithmException {
    Asm60ClassVisitor visitor = new Asm60ClassVisitor(api);
    withoutCode.accept(visitor);
    return visitor.digest();
  }

  @Override
  public byte[] digestType() throws NoSuchAlgorithmException {
    Asm60ClassVisitor visitor = new Asm60ClassVisitor(api);
    // Only the header reaches the visitor. Version is passed in, but Asm60ClassVisitor.visit does
    // not record it, so the digest covers access, name, generic signature, super class and
    // interfaces.
    visitor.visit(classNode.version, classNode.access, classNode.name, classNode.signature, classNode.superName,
        classNode.interfaces.toArray(new String[0]));
    return visitor.digest();
  }

  @Override
  public List<byte[]> digestFields() throws NoSuchAlgorithmException {
    List<byte[]> digests = new ArrayList<>();
    // One visitor per field, so each hash covers that field alone. The list follows the node's
    // field order and is empty when the class has no fields.
    for (final FieldNode field : classNode.fields) {
      Asm60ClassVisitor visitor = new Asm60ClassVisitor(api);
      field.accept(visitor);
      digests.add(visitor.digest());
    }
    return digests;
  }

  @Override
  public List<byte[]> digestMethods() throws NoSuchAlgorithmException {
    return digestMethods(classNode.methods);
  }

  @Override
  public List<byte[]> digestMethodSignatures() throws NoSuchAlgorithmException {
    return digestMethods(withoutCode.methods);
  }

  /**
   * Shared by both method digests. Given the stripped copy's methods, the same loop yields hashes
   * without code, one per method, in method order.
   */
  private List<byte[]> digestMethods(final List<MethodNode> methods) throws NoSuchAlgorithmException {
    List<byte[]> digests = new ArrayList<>();
    for (final MethodNode method : methods) {
      Asm60ClassVisitor visitor = new Asm60ClassVisitor(api);
      method.accept(visitor);
      digests.add(visitor.digest());
    }
    return digests;
  }
}
