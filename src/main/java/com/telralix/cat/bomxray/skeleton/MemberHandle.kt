package com.telralix.cat.bomxray.skeleton

/**
 * Reference to a class member, e.g. a constant method handle.
 */
interface MemberHandle<N : MemberName, D : MemberDescriptor> {
    /**
     * Part of data class equality, so qualifiers alone can tell handles apart.
     */
    val qualifiers: Qualifiers
    val owner: ClassName
    val name: N
    val descriptor: D
}
