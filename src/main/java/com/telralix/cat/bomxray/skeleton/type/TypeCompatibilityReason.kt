/*
 * Names how two types were found to relate when their compatibility is resolved, from EXACT to
 * GUESS.
 */
package com.telralix.cat.bomxray.skeleton.type

enum class TypeCompatibilityReason {
    EXACT,
    BOXED,
    NULLABLE,
    COMPATIBLE,
    INCOMPATIBLE,
    GUESS
}
