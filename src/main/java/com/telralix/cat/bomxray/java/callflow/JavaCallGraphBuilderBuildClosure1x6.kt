package com.telralix.cat.bomxray.java.callflow

/**
 * Hold lazy log statement to display build result
 */
internal class JavaCallGraphBuilderBuildClosure1x6(private val builder: JavaCallGraphBuilder) : () -> Any? {
    /**
     * Built only when the log level is enabled. Counts reflect the graph at that moment.
     */
    override fun invoke(): Any? = "Built; " +
            "${builder.graph.nodeCount} nodes; " +
            "${builder.graph.edgeCount} edges"
}
