package com.telralix.cat.bomxray.graph.export.graphml

import com.telralix.cat.bomxray.graph.Graph
import org.codehaus.plexus.util.xml.XmlUtil
import java.io.PipedReader
import java.io.PipedWriter
import java.io.StringWriter
import java.io.Writer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit

/**
 * Handles graph rendering to [Writer].
 */
class GraphMLRenderer<N : Any, E : Any> {
    /**
     * The counter is shared by all renderer instances, so every pretty-print writer thread gets a
     * distinct name suffix.
     */
    companion object {
        private val counter = AtomicInteger(0)
    }

    /**
     * Whatever to pretty-print, defaults to `false`.
     */
    var pretty = false

    /**
     * Whatever to render the result as snippet, defaults to `false`.
     */
    var snippet = false

    /**
     * The size of indentation in spaces when pretty printing XML.
     */
    val indentSize = 2

    /**
     * The line separator to use.
     */
    val lineSeparator: String = System.lineSeparator()

    /**
     * The timeout used waiting for the pretty printing process (when enabled).
     */
    var timeout = 5.minutes

    /**
     * Render to the given [Writer].
     */
    fun render(graph: Graph<N, E>, writer: Writer) {
        // The snippet markers always use "\n", whatever lineSeparator is set to.
        if (snippet) {
            writer.write("----8<----\n")
            export(graph, writer)
            writer.write("\n---->8----")
        } else {
            export(graph, writer)
        }

        // A trailing line separator is written in both modes, after the closing snippet marker
        // when there is one.
        writer.write(lineSeparator)
        writer.flush()
    }

    /**
     * Render to a [String].
     */
    fun render(graph: Graph<N, E>): String = StringWriter().also {
        render(graph, it)
    }.toString()

    private fun export(graph: Graph<N, E>, writer: Writer) {
        val exporter = GraphMLExporter<N, E>()

        if (pretty) {
            // The pretty printer only reads a character stream, so the exporter's output is fed to
            // it through a pipe instead of being buffered whole.
            PipedReader().use { pin ->
                // the exporter writes into the pipe on its own thread while the pretty printer reads from it
                var failure: Throwable? = null
                val thread = thread(
                    start = true,
                    name = "${javaClass.simpleName}-pretty-writer-${counter.getAndIncrement()}") {
                    // Closing the writer ends the pipe, which lets prettyFormat see end of input.
                    // If this block is not reached, the reader keeps waiting.
                    try {
                        PipedWriter(pin).use { out ->
                            exporter.export(graph, out)
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }

                // This returns only once the pipe is drained and closed, so the join below
                // normally finds the writer thread already finished.
                XmlUtil.prettyFormat(pin, writer, indentSize, lineSeparator)
                // wait for the writer thread to finish, bounded by the timeout
                thread.join(timeout.toLong(DurationUnit.MILLISECONDS))
                failure?.let { throw it }
            }
        } else {
            exporter.export(graph, writer)
        }
    }
}
