package com.telralix.cat.bomxray.skeleton.type

interface TypeCompatibilityResolver {
    /**
     * The type both [type] and [comparable] can be used as, with the reason.
     */
    fun resolve(type: Type, comparable: Type): TypeCompatibilityResult
}
