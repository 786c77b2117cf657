/*
 * Prints one routing line: the padded source label, an arrow, then its targets separated by
 * commas.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import java.io.PrintWriter

internal class BonesPrinterRenderRoutingRouteClosure1x1(
    private val printer: BonesPrinter,
    private val out: PrintWriter,
    private val labelFormat: String,
    private val handlerLabels: Sequence<BoneLabel>
) : (BoneLabel, Set<BoneLabel>) -> Unit {

    override fun invoke(label: BoneLabel, targets: Set<BoneLabel>) {
        val paddedLabel = labelFormat.format(printer.textifier.describe(label))
        // A target found among handlerLabels prints as %throws(target) using the label's toString.
        // Any other target uses the textifier description. Each membership check walks the
        // sequence again.
        val joined = targets.joinToString { target ->
            if (target in handlerLabels) {
                "%throws($target)"
            } else {
                printer.textifier.describe(target)
            }
        }
        printer.println(out, paddedLabel, "->", joined)
    }
}
