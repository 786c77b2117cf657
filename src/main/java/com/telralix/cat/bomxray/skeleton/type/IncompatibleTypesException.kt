package com.telralix.cat.bomxray.skeleton.type

/**
 * Raised when types that must agree do not.
 */
class IncompatibleTypesException(message: String) : RuntimeException(message) {
    constructor(types: Collection<Type>) : this("Incompatible types: $types")

    /**
     * The message names the given type first, then those it failed against.
     */
    constructor(given: Type, types: Collection<Type>) : this("Incompatible types: $given with $types")
}
