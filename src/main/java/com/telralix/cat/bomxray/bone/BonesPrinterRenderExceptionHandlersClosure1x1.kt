/*
 * Prints one line per exception handler in the bones: the type, padded to a shared width so the
 * arrows line up, then its label and scope.
 */
package com.telralix.cat.bomxray.bone

import java.io.PrintWriter

internal class BonesPrinterRenderExceptionHandlersClosure1x1(
    private val printer: BonesPrinter,
    private val bones: Bones,
    private val out: PrintWriter
) : () -> Unit {

    override fun invoke() {

        // If maxExceptionTypeLength is 12, this builds "%-12s", which left-justifies each type in
        // 12 columns.
        val typeFormat = "%-" + printer.maxExceptionTypeLength + 's'

        for ((type, label, scope) in bones.exceptionHandlers) {
            val paddedType = String.format(typeFormat, type)
            printer.println(
                out,
                paddedType,
                "->",
                printer.textifier.describe(label) + ';',
                "scope $scope"
            )
        }
    }
}
