/*
 * Pairs a Type with the reason it was judged compatible or not, and offers named factories for six
 * reasons.
 */
package com.telralix.cat.bomxray.skeleton.type

/**
 * As a data class, two results are equal only when both their type and their reason are equal.
 */
data class TypeCompatibilityResult(val type: Type, val reason: TypeCompatibilityReason) {
    companion object {
        /**
         * Each factory fixes the reason, so callers write exact(t) rather than naming the enum
         * constant.
         */
        fun exact(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.EXACT)
        }

        fun boxed(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.BOXED)
        }

        fun nullable(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.NULLABLE)
        }


        fun compatible(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.COMPATIBLE)
        }

        fun incompatible(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.INCOMPATIBLE)
        }

        fun guess(type: Type): TypeCompatibilityResult {
            return TypeCompatibilityResult(type, TypeCompatibilityReason.GUESS)
        }
    }
}
