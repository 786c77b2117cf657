/*
 * Classifies how two types relate by testing rules in a fixed order and returning the first match,
 * so earlier rules shadow later ones. It tries equality first, then boxing pairs, then null
 * against boxable or reference types, then relations in the type graph. Void is rejected, and
 * anything left over is guessed as the top type.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.ANY_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.NOTHING_TYPE
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.boxed
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.compatible
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.exact
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.guess
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.incompatible
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult.Companion.nullable
import mu.KotlinLogging
import org.springframework.stereotype.Component

@Component
class JavaTypeCompatibilityResolver(typeGraphFactory: JavaTypesFactory) : TypeCompatibilityResolver {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * The type graph is built once from the factory when the resolver is constructed, and every
     * later call reuses it.
     */
    private val types = typeGraphFactory.create()

    override fun resolve(type: Type, comparable: Type): TypeCompatibilityResult {
        log.trace { "Resolve compatible: $type -> $comparable" }

        val resolved = when {
            type == comparable -> exact(type)

            // Boxing is checked in both directions. For short against java/lang/Short the result
            // carries the box class, whichever argument it arrived in.
            type is BoxableType && type.boxType == comparable -> boxed(comparable)
            comparable is BoxableType && comparable.boxType == type -> boxed(type)

            // Null against a boxable type yields its box type, so short against null gives
            // boxed(java/lang/Short). These checks come before the reference checks below.
            type is BoxableType && comparable == JavaNullType -> boxed(type.boxType)
            comparable is BoxableType && type == JavaNullType -> boxed(comparable.boxType)

            type is ReferenceType && comparable == JavaNullType -> nullable(type)
            comparable is ReferenceType && type == JavaNullType -> nullable(comparable)

            // Each result carries the second argument of whichever isCompatible call succeeded.
            types.isCompatible(type, comparable) -> compatible(comparable)
            types.isCompatible(comparable, type) -> compatible(type)

            // void is compatible with nothing else
            type == JavaVoidType || comparable == JavaVoidType -> incompatible(NOTHING_TYPE)

            else -> guess(ANY_TYPE)
        }

        log.trace { "Resolved compatible: $type -> $comparable := $resolved" }

        return resolved
    }
}
