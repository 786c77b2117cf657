/*
 * Turns raw class file bytes into an AsmClassNode using the ASM generation that matches the file's
 * major version. newClassNode builds plain tree nodes and newRelocationClassNode builds the
 * relocation variants. Both read the version from the header, pick a branch by range, run the
 * matching reader over a fresh node and wrap the result. Files above major version 66 are rejected
 * with UnsupportedOperationException, and slices of 8 bytes or fewer with
 * IllegalArgumentException.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.Asm90ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.v60.ClassReader;
import org.objectweb.asm.v71.Asm71ClassReader;

public class AsmClassFactory
{
  /**
   * Passed to accept so the reader skips stack map frames and debug data such as line numbers and
   * local variable names; the three constants differ only in the Opcodes API level they include.
   */
  static final int ASM_CLASS_READ_FLAGS = Opcodes.ASM9
      | ClassReader.SKIP_FRAMES
      | ClassReader.SKIP_DEBUG;

  static final int ASM_6_CLASS_READ_FLAGS = Opcodes.ASM6
      | ClassReader.SKIP_DEBUG
      | ClassReader.SKIP_FRAMES;

  static final int ASM_7_1_CLASS_READ_FLAGS = Opcodes.ASM7
      | ClassReader.SKIP_FRAMES
      | ClassReader.SKIP_DEBUG;

  private static final int JAVA_9_MAJOR_VERSION = 53;

  private static final int JAVA_13_MAJOR_VERSION = 57;

  private static final int JAVA_SUPPORTED_MAJOR_VERSION = 66;

  private static final String UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE =
      "Hashing for Java 23 and beyond is not supported yet";

  public static AsmClassNode newClassNode(byte[] data, int offset, int length) {
    // Example: header bytes 6 and 7 of 0x00 0x3D give 61, which fails the first two checks and
    // reaches the ASM 9 branch.
    int version = majorVersion(data, offset, length);

    // The checks run from the lowest bound upward, so each branch covers the range above the
    // previous one: up to 53, then 54 to 57, then 58 to 66.
    if (version <= JAVA_9_MAJOR_VERSION) {
      return newClassNodeForJava9minus(data, offset, length);
    }

    if (version <= JAVA_13_MAJOR_VERSION) {
      return newClassNodeForJava10to13(data, offset, length);
    }

    if (version <= JAVA_SUPPORTED_MAJOR_VERSION) {
      return newClassNodeForJava14plus(data, offset, length);
    }

    throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
  }

  private static AsmClassNode newClassNodeForJava9minus(byte[] data, int offset, int length) {
    return anAsm60ClassNodeFrom(new org.objectweb.asm.v60.tree.ClassNode(), data, offset, length);
  }

  static AsmClassNode newClassNodeForJava10to13(byte[] data, int offset, int length) {
    return anAsm71ClassNodeFrom(new org.objectweb.asm.v71.tree.ClassNode(), data, offset, length);
  }

  static AsmClassNode newClassNodeForJava14plus(byte[] data, int offset, int length) {
    return anAsm90ClassNodeFrom(new org.objectweb.asm.tree.ClassNode(), data, offset, length);
  }

  /**
   * Uses the same version ranges and error as newClassNode; only the node type handed to each
   * reader differs.
   */
  public static AsmClassNode newRelocationClassNode(byte[] data, int offset, int length) {
    int version = majorVersion(data, offset, length);

    if (version <= JAVA_9_MAJOR_VERSION) {
      return newRelocationClassNodeForJava9minus(data, offset, length);
    }

    if (version <= JAVA_13_MAJOR_VERSION) {
      return newRelocationClassNodeForJava10to13(data, offset, length);
    }

    if (version <= JAVA_SUPPORTED_MAJOR_VERSION) {
      return newRelocationClassNodeForJava14plus(data, offset, length);
    }

    throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
  }

  static AsmClassNode newRelocationClassNodeForJava14plus(byte[] data, int offset, int length) {
    return anAsm90ClassNodeFrom(new Asm90RelocationClassNode(), data, offset, length);
  }

  static AsmClassNode newRelocationClassNodeForJava10to13(byte[] data, int offset, int length) {
    return anAsm71ClassNodeFrom(new Asm71RelocationClassNode(), data, offset, length);
  }

  private static AsmClassNode newRelocationClassNodeForJava9minus(byte[] data, int offset, int length) {
    return anAsm60ClassNodeFrom(new Asm60RelocationClassNode(), data, offset, length);
  }

  private static int majorVersion(byte[] data, int offset, int length) {
    // the major version is in bytes 6 & 7 of the class file
    if (length > 8) {
      // Bytes 6 and 7 hold the major version as a big-endian unsigned 16-bit value, so each byte
      // is masked to 0–255 before shifting, since an unmasked byte above 127 would be
      // sign-extended into a negative int.
      return (data[6 + offset] & 0xFF) << 8 | (data[7 + offset] & 0xFF);
    }
    throw new IllegalArgumentException("Invalid class file");
  }

  private static AsmClassNode anAsm60ClassNodeFrom(
      final org.objectweb.asm.v60.tree.ClassNode n,
      final byte[] data,
      final int offset,
      final int length)
  {
    final org.objectweb.asm.v60.ClassReader r = new org.objectweb.asm.v60.ClassReader(data, offset, length);
    r.accept(n, ASM_6_CLASS_READ_FLAGS);
    return new Asm60ClassNode(n);
  }

  private static AsmClassNode anAsm71ClassNodeFrom(
      final org.objectweb.asm.v71.tree.ClassNode n,
      final byte[] data,
      final int offset,
      final int length)
  {
    final org.objectweb.asm.v71.ClassReader r = new Asm71ClassReader(data, offset, length);
    r.accept(n, ASM_7_1_CLASS_READ_FLAGS);
    // The wrapper receives the API level matching the reader: ASM7 here and ASM9 in the method
    // below.
    return new Asm71ClassNode(Opcodes.ASM7, n);
  }

  private static AsmClassNode anAsm90ClassNodeFrom(
      final org.objectweb.asm.tree.ClassNode n,
      final byte[] data,
      final int offset,
      final int length)
  {
    final org.objectweb.asm.ClassReader r = new Asm90ClassReader(data, offset, length);
    r.accept(n, ASM_CLASS_READ_FLAGS);
    return new Asm90ClassNode(Opcodes.ASM9, n);
  }
}
