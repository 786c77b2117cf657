/*
 * Prints the case table of a switch statement: one goto line for each case index, followed by a
 * single default line.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import java.io.PrintWriter

internal class BonesPrinterRenderStatementClosure(
    private val statement: BoneStatement,
    private val printer: BonesPrinter,
    private val out: PrintWriter
) : () -> Unit {

    override fun invoke() {
        // The statement given to this closure must be a SwitchStatement, or the cast fails.
        val switchStatement = statement as SwitchStatement
        val labels = switchStatement.labels

        // Each entry splits into a case value and a label. Case value 3 prints as "case 3 goto"
        // followed by the described label.
        labels.forEach { (index, label) ->
            val labelStr = printer.textifier.describe(label)
            printer.code(out, "case", index, "goto", labelStr)
        }

        // The default target is printed last, after every case line.
        val defaultLabelStr = printer.textifier.describe(switchStatement.defaultLabel)
        printer.code(out, "default", "goto", defaultLabelStr)
    }
}
