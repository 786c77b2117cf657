/*
 * Extension functions that gather every annotation of an ASM class, field or method node into one
 * set, whether visible or invisible and whether plain or type annotations. Each annotation passes
 * through AnnotationFactory.create, and a null list is skipped. The JvmName gives Java callers the
 * class name AnnotationFactoryKt.
 */
@file:JvmName("AnnotationFactoryKt")

package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeAnnotationNode

fun AnnotationFactory.create(node: ClassNode): Set<SkeletonAnnotation> {
    return collect(this, node.visibleAnnotations, node.invisibleAnnotations, node.visibleTypeAnnotations, node.invisibleTypeAnnotations)
}

fun AnnotationFactory.create(node: FieldNode): Set<SkeletonAnnotation> {
    return collect(this, node.visibleAnnotations, node.invisibleAnnotations, node.visibleTypeAnnotations, node.invisibleTypeAnnotations)
}

fun AnnotationFactory.create(node: MethodNode): Set<SkeletonAnnotation> {
    return collect(this, node.visibleAnnotations, node.invisibleAnnotations, node.visibleTypeAnnotations, node.invisibleTypeAnnotations)
}

private fun collect(
    annotationFactory: AnnotationFactory,
    visibleAnnotations: List<AnnotationNode>?,
    invisibleAnnotations: List<AnnotationNode>?,
    visibleTypeAnnotations: List<TypeAnnotationNode>?,
    invisibleTypeAnnotations: List<TypeAnnotationNode>?
): Set<SkeletonAnnotation> {
    val annotations = mutableSetOf<SkeletonAnnotation>()
    visibleAnnotations?.forEach { annotations += annotationFactory.create(it) }
    invisibleAnnotations?.forEach { annotations += annotationFactory.create(it) }
    // TypeAnnotationNode extends AnnotationNode, so type annotations go through the same create
    // call. Annotations that the set judges equal are kept only once.
    visibleTypeAnnotations?.forEach { annotations += annotationFactory.create(it) }
    invisibleTypeAnnotations?.forEach { annotations += annotationFactory.create(it) }
    // When nothing is found, the shared empty set is returned instead of the mutable one.
    return if (annotations.isEmpty()) emptySet() else annotations
}
