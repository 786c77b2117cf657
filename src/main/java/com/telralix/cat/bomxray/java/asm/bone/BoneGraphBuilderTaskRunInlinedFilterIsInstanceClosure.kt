/*
 * A predicate that is true only for Data instances; null yields false.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Data

object BoneGraphBuilderTaskRunInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
  override fun invoke(it: Any?) = it is Data
}
