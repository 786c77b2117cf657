/*
 * Writes a Graph as Graphviz DOT text to a Writer. export drives writeDot, which prints the
 * header, then the document and graph attributes, then the node lines and the edge lines. Every
 * bracketed attribute list goes through writeAttributes, and every value goes through
 * writeAttributeValue. The mutable properties are read when export runs. idFactory must be
 * assigned before that. attributes holds the shared defaults, and entityAttributeFactory can add
 * attributes to each node and each edge.
 */
package com.telralix.cat.bomxray.graph.export.dot

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EntityIdResolver
import java.io.PrintWriter
import java.io.Writer
import java.util.LinkedHashMap
import java.util.function.BiFunction

class DotExporter<N : Any, E : Any> {
    companion object {
        private const val STRICT = "strict"
        private const val DIGRAPH = "digraph"
        private const val GRAPH = "graph"
        private const val NODE = "node"
        private const val EDGE = "edge"
        private const val SUBGRAPH = "subgraph"

        private const val START_BLOCK = "{"
        private const val END_BLOCK = "}"

        private const val START_ATTR = "["
        private const val END_ATTR = "]"

        private const val INDENT = "  "
        private const val SPACE = " "
        private const val DOUBLE_QUOTE = "\""
        private const val START_HTML = "<"
        private const val END_HTML = ">"

        private const val EQUALS = "="
        private const val COMMA = ","

        private const val DIRECTED_EDGE = "->"
        private const val UNDIRECTED_EDGE = "--"

        const val TOP = "t"
    }

    /**
     * Printed after the graph keyword; null leaves the graph unnamed.
     */
    var graphId: String? = "G"
    /**
     * Gives the DOT ID for each node, including both endpoints of every edge, and the IDs are
     * printed exactly as returned without quoting. If it is not assigned before export, Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var idFactory: EntityIdResolver<N, E>

    var attributes = Attributes()
    /**
     * Called once for each node and once for each edge; a null factory or an empty map leaves that
     * line without a bracket list.
     */
    var entityAttributeFactory: BiFunction<Graph<N, E>, Any?, Map<DotAttribute, Any>>? = null

    /**
     * The writer is flushed but not closed, so the caller still owns it.
     */
    fun export(graph: Graph<N, E>, writer: Writer) {
        val out = PrintWriter(writer)
        writeDot(graph, out)
        out.flush()
    }

    private fun writeDot(graph: Graph<N, E>, out: PrintWriter) {
        // Graphviz strict graphs merge duplicate edges, which matches graphs that disallow
        // parallel edges.
        if (! graph.allowsParallelEdges) {
            out.print(STRICT)
            out.print(SPACE)
        }

        if (graph.isDirected) {
            out.print(DIGRAPH)
        } else {
            out.print(GRAPH)
        }

        graphId?.let {
            out.print(SPACE)
            out.print(it)
        }

        out.print(SPACE)
        out.println(START_BLOCK)

        // Document attributes become bare key=value statements at the top level, in insertion
        // order, before any default statements.
        attributes.document.forEach {
            out.print(INDENT)
            out.print(it.key)
            out.print(EQUALS)
            writeAttributeValue(out, it.value)
            out.println()
        }

        if (attributes.graph.isNotEmpty()) {
            out.print(INDENT)
            out.print(GRAPH)
            out.print(SPACE)
            writeAttributes(graph, out, attributes.graph)
            out.println()
        }

        writeNodes(graph, out)
        writeEdges(graph, out)

        out.println(END_BLOCK)
    }

    /**
     * A comma goes between entries only, so a label mapped to a"b and a width mapped to 2 prints
     * as [ label="a\"b", width=2 ].
     */
    private fun writeAttributes(graph: Graph<N, E>, out: PrintWriter, attrs: Map<DotAttribute, Any>) {
        out.print(START_ATTR)
        out.print(SPACE)

        val iter = attrs.entries.iterator()
        while(iter.hasNext()) {
            val current = iter.next()
            out.print(current.key)
            out.print(EQUALS)
            writeAttributeValue(out, current.value)

            if (iter.hasNext()) {
                out.print(COMMA)
                out.print(SPACE)
            }
        }

        out.print(SPACE)
        out.print(END_ATTR)
    }

    // Values starting with '<' are written as HTML-like labels; numbers and booleans are left unquoted
    private fun writeAttributeValue(out: PrintWriter, value: Any) {
        // Leading whitespace is ignored only for the check; the untrimmed value gets one more pair
        // of angle brackets, so <b>x</b> becomes <<b>x</b>>.
        if (value.toString().trimStart().startsWith(START_HTML)) {
            out.print(START_HTML)
            out.print(value)
            out.print(END_HTML)

        } else {
            // Other values are quoted, with embedded double quotes escaped so they do not end the
            // string early.
            val quoteValue = (value !is Number) && (value !is Boolean)

            if (quoteValue) {
                out.print(DOUBLE_QUOTE)
            }

            out.print(if (quoteValue) value.toString().replace(DOUBLE_QUOTE, "\\\"") else value)

            if (quoteValue) {
                out.print(DOUBLE_QUOTE)
            }
        }
    }

    private fun writeNodes(graph: Graph<N, E>, out: PrintWriter) {
        // The default node statement comes before the node lines, so in DOT it applies to every
        // node written after it.
        if (attributes.node.isNotEmpty()) {
            out.print(INDENT)
            out.print(NODE)
            out.print(SPACE)
            writeAttributes(graph, out, attributes.node)
            out.println()
        }

        // Every node gets its own line, even without attributes, so nodes with no edges still
        // appear.
        graph.nodes().forEach {
            out.print(INDENT)
            out.print(idFactory.idOf(graph, it))

            val nodeAttrs = entityAttributeFactory?.apply(graph, it)
            if (nodeAttrs?.isNotEmpty() == true) {
                out.print(SPACE)
                writeAttributes(graph, out, nodeAttrs)
            }

            out.println()
        }
    }

    private fun writeEdges(graph: Graph<N, E>, out: PrintWriter) {
        if (attributes.edge.isNotEmpty()) {
            out.print(INDENT)
            out.print(EDGE)
            out.print(SPACE)
            writeAttributes(graph, out, attributes.edge)
            out.println()
        }

        // The operator has to match the header keyword: -> only inside a digraph, -- only inside a
        // graph.
        val edgeop: String = if (graph.isDirected) DIRECTED_EDGE else UNDIRECTED_EDGE

        graph.edges().forEach {
            out.print(INDENT)

            // Endpoints are written nodeU first, then nodeV.
            val endpoints = graph.incidentNodes(it)

            out.print(idFactory.idOf(graph, endpoints.nodeU()))
            out.print(SPACE)
            out.print(edgeop)
            out.print(SPACE)
            out.print(idFactory.idOf(graph, endpoints.nodeV()))

            val attrs = entityAttributeFactory?.apply(graph, it)
            if (attrs?.isNotEmpty() == true) {
                out.print(SPACE)
                writeAttributes(graph, out, attrs)
            }

            out.println()
        }
    }

    /**
     * LinkedHashMap keeps the output order the same as the insertion order. document is written as
     * top-level statements; graph, node and edge become default statements, and each of these is
     * skipped when its map is empty.
     */
    class Attributes {
        val document: MutableMap<DotAttribute, Any> = LinkedHashMap()
        val graph: MutableMap<DotAttribute, Any> = LinkedHashMap()
        val node: MutableMap<DotAttribute, Any> = LinkedHashMap()
        val edge: MutableMap<DotAttribute, Any> = LinkedHashMap()
    }
}
