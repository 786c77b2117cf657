package com.telralix.insight.scan.hash.internal.asm;

/**
 * The enclosing class (and method, for local and anonymous classes) of a class.
 */
public class OuterClassData
{
  private final String owner;

  private final String name;

  private final String descriptor;

  public OuterClassData(final String owner, final String name, final String descriptor) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  /**
   * The "outer" tag marks this part; a null method name and descriptor feed -1 each.
   */
  void digest(final ClassFileDigest digest) {
    digest.update("outer");
    digest.update(owner);
    digest.update(name);
    digest.update(descriptor);
  }
}
