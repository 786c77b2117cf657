package com.telralix.cat.bomxray.graph.export.dot

import java.io.File
import java.util.concurrent.TimeUnit
import mu.KotlinLogging

/**
 * Calls the 'dot' command from GraphViz to render specific output formats.
 */
internal object DotRender {
    private val log = KotlinLogging.logger { }

    /**
     * Renders a `dot` file into a specific output format.
     * 
     * @param dotFile the input `.dot` (source) file
     * @param format  the desired output format (eg `png` or `svg`)
     * @param outputDir the output directory in which the rendered file should be created
     * @param attrs the rendering attributes globally applied to all at the graph level
     */
    fun render(dotFile: File, format: String, outputDir: File, attrs: Map<DotAttribute, Any?> = emptyMap()) {
        log.debug { "Rendering $format: $dotFile" }

        val args = mutableListOf<String>()
            .apply {
                add("dot")
                add("-T$format")
                attrs.forEach { (a, v) -> add("-G$a=$v") }
                // -O makes dot name the output after the input file plus the format suffix,
                // written into the working directory, so outputDir decides where the file lands.
                add("-O")
                // The canonical path keeps the input resolvable even though the process runs with
                // outputDir as its working directory.
                add(dotFile.canonicalPath)
            }

        // The one-minute wait's result is ignored, so a timeout or non-zero exit still returns
        // normally and leaves the process running.
        ProcessBuilder(args)
            .directory(outputDir)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
            .waitFor(1L, TimeUnit.MINUTES)
    }
}
