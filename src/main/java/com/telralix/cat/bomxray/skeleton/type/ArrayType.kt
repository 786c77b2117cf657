package com.telralix.cat.bomxray.skeleton.type

/**
 * Array of [dimensions] over [elementType]; [reducedType] has one dimension less.
 */
interface ArrayType : ReferenceType {
    val elementType: Type
    val dimensions: Int
    /**
     * Example: for int[][], dimensions 2, elementType int, reducedType int[].
     */
    val reducedType: Type
}
