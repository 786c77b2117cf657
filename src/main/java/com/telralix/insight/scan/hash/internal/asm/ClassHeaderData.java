/*
 * Holds a class declaration and feeds it into the digest behind a "class" tag.
 */
package com.telralix.insight.scan.hash.internal.asm;

/**
 * The class declaration: access flags, internal name, generic signature, super class and
 * interfaces (in declaration order).
 */
public class ClassHeaderData
{
  private final int access;

  private final String name;

  private final String signature;

  private final String superName;

  private final String[] interfaces;

  public ClassHeaderData(final int access, final String name, final String signature, final String superName,
                         final String[] interfaces)
  {
    this.access = access;
    this.name = name;
    this.signature = signature;
    this.superName = superName;
    this.interfaces = interfaces;
  }

  void digest(final ClassFileDigest digest) {
    // The tag keeps the header's bytes apart from the other parts fed in sequence.
    digest.update("class");
    digest.update(access);
    digest.update(name);
    digest.update(signature);
    digest.update(superName);
    // A null interfaces array feeds -1 while an empty one feeds 0, so the two give different
    // hashes.
    digest.update(interfaces);
  }
}
