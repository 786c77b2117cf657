/*
 * Keeps one inner-class entry and feeds it into the digest behind an "inner" tag.
 */
package com.telralix.insight.scan.hash.internal.asm;

/**
 * One InnerClasses entry, with its position among the entries.
 */
public class InnerClassData
{
  private final String name;

  private final String outerName;

  private final String innerName;

  private final int access;

  private final int index;

  public InnerClassData(final String name, final String outerName, final String innerName, final int access,
                        final int index)
  {
    this.name = name;
    this.outerName = outerName;
    this.innerName = innerName;
    this.access = access;
    this.index = index;
  }

  void digest(final ClassFileDigest digest) {
    digest.update("inner");
    // The index is fed before the names, so moving an entry to another position changes the hash.
    digest.update(index);
    digest.update(name);
    digest.update(outerName);
    digest.update(innerName);
    // Access flags are fed as four big-endian bytes.
    digest.update(access);
  }
}
