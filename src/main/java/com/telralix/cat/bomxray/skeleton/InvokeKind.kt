package com.telralix.cat.bomxray.skeleton

/**
 * Kind of a method invocation; the known kinds are in {@link InvokeKinds}.
 */
data class InvokeKind(val name: String) {
    /**
     * Equal by name, so a kind built from the same name matches the constant.
     */
    override fun toString(): String = name
}
