/*
 * Predicate that is true only for Control instances and false for anything else, including null.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control

/**
 * Matches only [Control] elements.
 */
object ReturnStatementConnectedByControlToSentinelExitVerifyLambdaInlinedFilterIsInstanceClosure0x1 : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean = value is Control
}
