package com.telralix.cat.bomxray.java.asm.bone

/**
 * Lazily builds the message for a bootstrap argument that could not be converted.
 */
internal class InvokeDynamicHandlerConvertBootstrapMethodHandleArgumentsClosure(
    private val source: Any?,
) : () -> Any? {

    /**
     * The message is built only when this is invoked, so string formatting of source is skipped
     * when no one reads it; a null source prints as "null".
     */
    override fun invoke(): Any? = "Unhandled bootstrap argument conversion: $source"
}
