/*
 * Graph node for a class read from bytecode, labelled both JavaClass and Class. It adds a version,
 * a generic signature and a source file name, each null until set.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.SkeletonClass

@Node(labels = [JavaClass.LABEL, "Class"])
class JavaClass : SkeletonClass() {
    companion object {
        const val LABEL = "JavaClass"
    }

    var version: ClassVersion? = null

    var genericSignature: GenericSignature? = null

    var sourceFilename: String? = null
}
