package org.objectweb.asm;

/**
 * ClassReader of ASM 9 that skips the class-version check. It lives in ASM's
 * package to reach the package-private constructor that allows this; AsmClassFactory has already
 * checked the version.
 */
public class Asm90ClassReader
    extends ClassReader
{
  /**
   * @param length unused, as in ClassReader(byte[], int, int): the class file's own sizes are read.
   */
  public Asm90ClassReader(final byte[] data, final int offset, final int length) {
    // The false argument turns off the class-file version check. data must hold a complete class
    // file starting at offset.
    super(data, offset, false);
  }
}
