package com.telralix.cat.bomxray.skeleton

/**
 * Place in a source file; line is null when unknown.
 */
data class SourcePosition(val sourceFile: String?, val line: Int?)
