/*
 * Turns type-compatibility reasons into tags on a variable. BOXED becomes the BOXED tag and GUESS
 * becomes APPROXIMATE. Any other reason, or an empty set, adds no tag.
 */
@file:JvmName("BoneVariableKt")

package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeTags

fun BoneVariable.tagTypeCompatibilityReason(reasons: Set<TypeCompatibilityReason>) {
    reasons.forEach {
        when(it) {
            TypeCompatibilityReason.BOXED -> tag(TypeTags.BOXED)
            TypeCompatibilityReason.GUESS -> tag(TypeTags.APPROXIMATE)
            else -> {}
        }
    }
}
