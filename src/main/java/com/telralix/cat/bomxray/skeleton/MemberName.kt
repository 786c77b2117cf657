package com.telralix.cat.bomxray.skeleton

/**
 * Name of a class member.
 */
interface MemberName {
    /**
     * Bare member name without owner or descriptor, e.g. hashCode.
     */
    val name: String
}
