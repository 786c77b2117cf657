/*
 * Prints each local variable as its name and type. When metadata exists for a variable, the line
 * also shows its slot, quoted name and scope.
 */
package com.telralix.cat.bomxray.bone

import java.io.PrintWriter

internal class BonesPrinterRenderVariablesClosure1x1(
    private val bones: Bones,
    private val printer: BonesPrinter,
    private val out: PrintWriter
) : () -> Unit {

    override fun invoke() {
        for (variable in bones.localVariables) {

            // A null result means the variable has no metadata. That variable gets the short form,
            // which has no semicolon after the type.
            val metadata = bones.localVariableMetadataOf(variable)

            if (metadata != null) {
                printer.println(
                    out,
                    variable.name + ':',
                    printer.textifier.describe(variable.type) + ';',
                    "slot ${metadata.index}, \"${metadata.name}\", scope ${metadata.scope}"
                )
            } else {
                printer.println(out, variable.name + ':', printer.textifier.describe(variable.type))
            }
        }
    }
}
