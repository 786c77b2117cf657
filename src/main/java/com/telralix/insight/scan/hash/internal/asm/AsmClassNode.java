package com.telralix.insight.scan.hash.internal.asm;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A class read by one of the ASM generations (see AsmClassFactory), with the digests of its parts.
 * Every digest is a SHA-1 of ClassData built by that generation's class visitor. Member digests
 * come in declaration order and do not depend on the class they are in or on their position.
 */
public interface AsmClassNode
{
  /** The whole class: header, annotations, inner/outer class entries, module, fields and methods with code. */
  byte[] digestBytecode() throws NoSuchAlgorithmException;

  /** As digestBytecode but with the method code left out. */
  byte[] digestSignature() throws NoSuchAlgorithmException;

  /** The class header alone: access, name, generic signature, super class and interfaces. */
  byte[] digestType() throws NoSuchAlgorithmException;

  /** One digest per field: declaration, constant value, annotations. */
  List<byte[]> digestFields() throws NoSuchAlgorithmException;

  /** One digest per method, code included. */
  List<byte[]> digestMethods() throws NoSuchAlgorithmException;

  /** One digest per method, code left out. */
  List<byte[]> digestMethodSignatures() throws NoSuchAlgorithmException;
}
