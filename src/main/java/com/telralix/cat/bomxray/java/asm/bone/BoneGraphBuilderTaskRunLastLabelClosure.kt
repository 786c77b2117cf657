/*
 * A predicate that rejects sentinel labels, so any label that is not a SentinelLabel passes.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel

internal object BoneGraphBuilderTaskRunLastLabelClosure : (BoneLabel) -> Boolean {
  override fun invoke(it: BoneLabel) = it !is SentinelLabel
}
