/*
 * Maps an exception handler to its label, so callers can turn a collection of handlers into
 * labels.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel

internal object BonesPrinterRenderRoutingHandlerLabelsClosure1x1 : (BoneExceptionHandler) -> BoneLabel {
    override fun invoke(it: BoneExceptionHandler): BoneLabel {
        return it.label
    }
}
