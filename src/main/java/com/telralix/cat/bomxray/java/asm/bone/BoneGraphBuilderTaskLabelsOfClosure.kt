/*
 * A predicate that accepts a label only when the captured scope contains it, as decided by the
 * scope's contains.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope

internal class BoneGraphBuilderTaskLabelsOfClosure(private val scope: BoneScope) : (BoneLabel) -> Boolean {
  override fun invoke(it: BoneLabel) = scope.contains(it)
}
