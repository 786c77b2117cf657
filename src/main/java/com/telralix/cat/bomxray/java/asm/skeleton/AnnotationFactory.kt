package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.tree.AnnotationNode

/**
 * Creates skeleton annotations; the class, field and method forms are in AnnotationFactoryKt.
 */
interface AnnotationFactory {
    /**
     * Builds one annotation from the ASM node read for it.
     */
    fun create(source: AnnotationNode): SkeletonAnnotation
}
