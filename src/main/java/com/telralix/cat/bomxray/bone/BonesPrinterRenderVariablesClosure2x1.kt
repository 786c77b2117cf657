/*
 * Prints each temporary variable as its name, a colon and its described type, with no slot or
 * scope.
 */
package com.telralix.cat.bomxray.bone

import java.io.PrintWriter

internal class BonesPrinterRenderVariablesClosure2x1(
    private val bones: Bones,
    private val printer: BonesPrinter,
    private val out: PrintWriter
) : () -> Unit {
    override fun invoke() {
        for (variable in bones.temporaryVariables) {
            printer.println(out, variable.name + ':', printer.textifier.describe(variable.type))
        }
    }
}
