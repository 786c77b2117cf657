package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneTextifier
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue

/**
 * One file-level instance serves every mnemonic lookup, not one per value.
 */
private val textifier = BoneTextifier()

/**
 * Trace text of a frame value: its identity, slot and type.
 */
internal fun FrameValue.textual(): String =
    "${Objects.identifyOf(this)} slot=${slot ?: "-"} type=${type.name}"

/**
 * Short trace text of a resolved value, as the bones listing shows it.
 */
internal val BoneValue.mnemonic: String
    get() = textifier.describe(this)
