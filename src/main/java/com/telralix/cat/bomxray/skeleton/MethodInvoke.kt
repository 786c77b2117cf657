package com.telralix.cat.bomxray.skeleton

/**
 * One invocation of a method: how it is invoked and what is invoked.
 */
data class MethodInvoke(val kind: InvokeKind, val signature: MethodSignature)
