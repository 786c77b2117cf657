package com.telralix.cat.bomxray.bone.label

/**
 * A range of labels, start inclusive and end exclusive (as JVM try/catch and local variable ranges).
 */
data class BoneScope(
    val start: BoneLabel,
    val end: BoneLabel
) {
    companion object {
        @JvmStatic
        fun of(start: BoneLabel, end: BoneLabel) = BoneScope(start, end)
    }

    /**
     * Start inclusive, end exclusive; a scope whose start equals its end contains no label.
     */
    operator fun contains(label: BoneLabel): Boolean = label >= start && label < end

    override fun toString() = "[$start, $end)"
}
