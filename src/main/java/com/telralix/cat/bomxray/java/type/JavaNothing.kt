package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.NothingType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport

/**
 * The type without values, the result of an incompatible comparison.
 */
@Node(labels = ["Type"])
object JavaNothing : TypeSupport("nothing"), JavaType, NothingType {
    /**
     * Shaped like a class descriptor but stands for no class; equality goes by the name nothing.
     */
    override val descriptor = "Lnothing;"
}
