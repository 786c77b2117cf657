package com.telralix.cat.bomxray.graph.schema

/**
 * Turns a property value into text for exports and logs.
 */
interface PropertyStringifier {
    /**
     * Both the value and the result may be null.
     */
    fun stringify(value: Any?): String?
}
