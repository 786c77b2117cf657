/*
 * A shared no-argument function object whose invocation has no effect.
 */
package com.telralix.cat.bomxray.bone

internal object BonesCompanionLogClosure : () -> Unit {
    override fun invoke() {
        // NO-OP;
    }
}
