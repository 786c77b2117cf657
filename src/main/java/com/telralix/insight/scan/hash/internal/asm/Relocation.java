package com.telralix.insight.scan.hash.internal.asm;

import java.util.regex.Pattern;

/**
 * Drops package names from internal names, descriptors and generic signatures. A class relocated
 * (shaded) into whatever package, or simply moved, then reads the same as the original; this is
 * what the NOPKG_ hashes are made of. All methods pass null through.
 */
public final class Relocation
{
  /**
   * The package part of each class name in a descriptor or signature: after the 'L' that starts a
   * class type, every segment that ends in '/'. Segments cannot hold ';', '<', '>', '.' or ':',
   * which end a class name (or a type variable name) in descriptors and signatures.
   */
  private static final Pattern PACKAGE_IN_DESC = Pattern.compile("L(?:[^;<>/.:]+/)+");

  private Relocation() {
  }

  /**
   * "com/acme/Foo$Bar" becomes "Foo$Bar"; an array type given as internal name ("[Lcom/acme/Foo;")
   * is handled as a descriptor.
   */
  public static String normalizeName(final String internalName) {
    if (internalName == null) {
      return null;
    }
    // Primitive arrays such as "[I" hold no class type and come back unchanged.
    if (internalName.startsWith("[")) {
      return normalizeDesc(internalName);
    }
    // No '/' makes lastIndexOf -1, so "Foo" stays "Foo".
    return internalName.substring(internalName.lastIndexOf('/') + 1);
  }

  /**
   * "(Ljava/util/List<Lcom/acme/Foo;>;)V" becomes "(LList<LFoo;>;)V".
   */
  public static String normalizeDesc(final String descriptorOrSignature) {
    if (descriptorOrSignature == null) {
      return null;
    }
    // Each match is replaced by the bare 'L': "Ljava/util/" becomes "L". Names without a package
    // are untouched.
    return PACKAGE_IN_DESC.matcher(descriptorOrSignature).replaceAll("L");
  }

  /**
   * Returns a new array; the input is left as it is, and null entries stay null.
   */
  public static String[] normalizeNames(final String[] internalNames) {
    if (internalNames == null) {
      return null;
    }
    String[] names = new String[internalNames.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = normalizeName(internalNames[i]);
    }
    return names;
  }
}
