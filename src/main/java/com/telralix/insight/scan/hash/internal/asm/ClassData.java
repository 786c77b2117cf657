/*
 * Collects the parts of one class as a visitor reports them and later feeds them, in a fixed
 * order, into a ClassFileDigest. Single parts (header, outer class, module) are replaced by their
 * setters. Annotations, permitted subclasses, inner classes, fields and methods are appended in
 * call order, so the same members added in another order give another hash. The adders that return
 * their argument let a caller register a part and keep filling it in one step, e.g. setModule
 * before the module's directives arrive.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * Version-neutral model of what a class visitor saw; digest() feeds it, part by part and in visit
 * order, to a ClassFileDigest. A part never visited (no header when only a field was visited, say)
 * is simply left out.
 */
public class ClassData
{
  private ClassHeaderData header;

  private OuterClassData outerClass;

  private ModuleData module;

  private final List<FieldMethodAnnotationData> annotations = new ArrayList<>();

  private final List<TypeAnnotationData> typeAnnotations = new ArrayList<>();

  private final List<String> permittedSubclasses = new ArrayList<>();

  final List<InnerClassData> innerClasses = new ArrayList<>();

  private final List<FieldData> fields = new ArrayList<>();

  final List<MethodData> methods = new ArrayList<>();

  public void setHeader(final ClassHeaderData header) {
    this.header = header;
  }

  public void setOuterClass(final OuterClassData outerClass) {
    this.outerClass = outerClass;
  }

  public ModuleData setModule(final ModuleData module) {
    this.module = module;
    return module;
  }

  public FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotation) {
    annotations.add(annotation);
    return annotation;
  }

  public TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotation) {
    typeAnnotations.add(annotation);
    return annotation;
  }

  public void addPermittedSubclass(final String permittedSubclass) {
    permittedSubclasses.add(permittedSubclass);
  }

  public void addInnerClass(final InnerClassData innerClass) {
    innerClasses.add(innerClass);
  }

  public FieldData addField(final FieldData field) {
    fields.add(field);
    return field;
  }

  public MethodData addMethod(final MethodData method) {
    methods.add(method);
    return method;
  }

  public void digest(final ClassFileDigest digest) {
    if (header != null) {
      header.digest(digest);
    }
    if (outerClass != null) {
      outerClass.digest(digest);
    }
    if (module != null) {
      module.digest(digest);
    }
    digestAll(digest, annotations);
    digestAll(digest, typeAnnotations);
    // The list becomes a non-null array, so having no permitted subclasses feeds a count of 0,
    // never the -1 that a null array would give.
    digest.update(permittedSubclasses.toArray(new String[0]));
    // Each list is preceded by its size, so the digest can tell where inner classes end and fields
    // begin.
    digest.update(innerClasses.size());
    for (final InnerClassData innerClass : innerClasses) {
      innerClass.digest(digest);
    }
    digest.update(fields.size());
    for (final FieldData field : fields) {
      field.digest(digest);
    }
    digest.update(methods.size());
    for (final MethodData method : methods) {
      method.digest(digest);
    }
  }

  /**
   * Shared by fields and methods: the count goes first, then each annotation, so an empty list
   * still feeds a 0.
   */
  static void digestAll(final ClassFileDigest digest, final List<? extends AnnotationData> annotations) {
    digest.update(annotations.size());
    for (final AnnotationData annotation : annotations) {
      annotation.digest(digest);
    }
  }
}
