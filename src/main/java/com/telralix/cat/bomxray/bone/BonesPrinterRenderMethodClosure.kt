/*
 * Prints the method's name joined directly to its descriptor, one indent level deeper than the
 * surrounding output.
 */
package com.telralix.cat.bomxray.bone

import java.io.PrintWriter

internal class BonesPrinterRenderMethodClosure(
    private val bones: Bones,
    private val printer: BonesPrinter,
    private val out: PrintWriter
) : () -> Unit {

    override fun invoke() {

        val method = bones.method

        printer.indent {
            printer.println(out, method.name + method.descriptor)
        }
    }
}
