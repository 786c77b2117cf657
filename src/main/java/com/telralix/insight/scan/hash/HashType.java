package com.telralix.insight.scan.hash;

/**
 * The kinds of hash a Digester can compute. CONTENT is the SHA-1 of the raw bytes of any file; all
 * other kinds are computed only for class files. The NOPKG_ kinds leave package names out, so a
 * class moved (or shaded) into another package keeps them. FIELD, METHOD, METHOD_SIGNATURE and
 * their NOPKG_ forms hold one hash per member; all other kinds hold a single Hash.
 */
public enum HashType
{
  /** SHA-1 of the file bytes. */
  CONTENT,
  /** The whole class: header, annotations, members and method code. */
  BYTECODE,
  /** The class without method code. */
  SIGNATURE,
  /**
   * BYTECODE and SIGNATURE with package names left out. Declaration order is the iteration order
   * of the EnumMap that Digester returns.
   */
  NOPKG_BYTECODE,
  NOPKG_SIGNATURE,
  /** The class header alone (access, name, generic signature, super class, interfaces). */
  TYPE,
  /** One hash per field. */
  FIELD,
  /** One hash per method, code included. */
  METHOD,
  /** One hash per method, code left out. */
  METHOD_SIGNATURE,
  /**
   * TYPE, FIELD, METHOD and METHOD_SIGNATURE with package names left out.
   */
  NOPKG_TYPE,
  NOPKG_FIELD,
  NOPKG_METHOD,
  NOPKG_METHOD_SIGNATURE
}
