/*
 * Shared invoke kind constants; @JvmField exposes each one to Java code as a plain static field.
 */
package com.telralix.cat.bomxray.skeleton

object InvokeKinds {
    @JvmField
    val VIRTUAL_KIND = InvokeKind("virtual")

    @JvmField
    val INTERFACE_KIND = InvokeKind("interface")

    @JvmField
    val STATIC_KIND = InvokeKind("static")

    @JvmField
    val SPECIAL_KIND = InvokeKind("special")

    @JvmField
    val DYNAMIC_KIND = InvokeKind("dynamic")
}
