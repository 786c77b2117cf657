/*
 * Holds a type annotation whose type path comes from any of three ASM TypePath classes. Each
 * public constructor funnels into the private one, which keeps only the path's text.
 */
package com.telralix.insight.scan.hash.internal.asm;

/**
 * An annotation on a type use. The type path is kept as its text, so the three ASM generations
 * give the same data.
 */
public class TypeAnnotationData
    extends AnnotationData
{
  private final int typeRef;

  private final String typePath;

  private final String descriptor;

  private final boolean visible;

  private TypeAnnotationData(final int typeRef, final Object typePath, final String descriptor, final boolean visible) {
    this.typeRef = typeRef;
    // A null path stays null and is fed as -1.
    this.typePath = typePath != null ? typePath.toString() : null;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  public TypeAnnotationData(final int typeRef, final org.objectweb.asm.v60.TypePath typePath, final String descriptor,
                            final boolean visible)
  {
    // The cast to Object selects the private constructor rather than this same overload.
    this(typeRef, (Object) typePath, descriptor, visible);
  }

  public TypeAnnotationData(final int typeRef, final org.objectweb.asm.v71.TypePath typePath, final String descriptor,
                            final boolean visible)
  {
    this(typeRef, (Object) typePath, descriptor, visible);
  }

  public TypeAnnotationData(final int typeRef, final org.objectweb.asm.TypePath typePath, final String descriptor,
                            final boolean visible)
  {
    this(typeRef, (Object) typePath, descriptor, visible);
  }

  @Override
  void digest(final ClassFileDigest digest) {
    // The type reference goes first as four bytes, then the path, descriptor and visibility, then
    // the parent's part.
    digest.update(typeRef);
    digest.update(typePath);
    digest.update(descriptor);
    digest.update(visible);
    super.digest(digest);
  }
}
