/*
 * Builds Graphviz HTML-like label text as plain strings. The table, row, cell, bold, italic and
 * font helpers all go through element, which writes the opening tag with only its non-null
 * attributes, the content unchanged, and the closing tag. Because element does not escape content,
 * htmlsafe handles text that needs escaping. combine and normalize help to assemble and tidy the
 * result.
 */
package com.telralix.cat.bomxray.graph.export.dot

/**
 * Helpers for Graphviz HTML-like labels, e.g. `table(tablerow(tablecell(bold("x"))))`.
 */
object DotHtml {
    /**
     * toString lower-cases the name, so LEFT is written as align="left".
     */
    enum class Align {
        LEFT;

        override fun toString(): String = name.lowercase()
    }

    const val NBSP = "&nbsp;"

    /**
     * Escapes `& < > "` in the text of [value].
     */
    fun htmlsafe(value: Any?): String = value.toString()
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    /**
     * Receiver form of htmlsafe. The named argument selects the Any? overload instead of this
     * function.
     */
    fun String.htmlsafe(): String = htmlsafe(value = this)

    /**
     * Collapses every run of whitespace, newlines included, into one space.
     */
    fun normalize(html: String): String = html.replace(WHITESPACE, " ").trim()

    /**
     * The receiver form and normalize(String) would both compile to normalize(String) on the JVM,
     * so this one gets another JVM name.
     */
    @JvmName("normalizeReceiver")
    fun String.normalize(): String = normalize(this)

    /**
     * Although declared after normalize, it is initialised with the object, before any of its
     * functions can run.
     */
    private val WHITESPACE = Regex("\\s+")

    /**
     * Concatenates strings and iterables of strings, in order; nulls add nothing.
     */
    fun combine(vararg parts: Any?): String = buildString {
        parts.forEach { part ->
            when (part) {
                // Null parts, and null items inside an iterable, are skipped. Everything else is
                // appended through its string form, so combine("a", null, listOf("b", null)) gives
                // ab.
                null -> {}
                is Iterable<*> -> part.forEach { if (it != null) append(it) }
                else -> append(part)
            }
        }
    }

    fun table(
        content: String,
        bgcolor: Any? = null,
        color: Any? = null,
        border: Int? = null,
        cellborder: Int? = null,
        cellspacing: Int? = null,
        cellpadding: Int? = null,
    ): String = element(
        "table", content,
        "bgcolor" to bgcolor, "color" to color, "border" to border, "cellborder" to cellborder,
        "cellspacing" to cellspacing, "cellpadding" to cellpadding,
    )

    fun tablerow(content: String): String = element("tr", content)

    fun tablecell(content: String, align: Align? = null): String = element("td", content, "align" to align)

    fun bold(content: String): String = element("b", content)

    fun italic(content: String): String = element("i", content)

    /**
     * Graphviz has no code element, so code is set in a monospaced font.
     */
    fun code(content: String): String = font(PostScriptFont.COURIER, content)

    fun font(face: PostScriptFont, text: String): String = element("font", text, "face" to face)

    private fun element(name: String, content: String, vararg attributes: Pair<String, Any?>): String = buildString {
        append('<').append(name)
        // Null attributes are left out, so table("x", border = 0) gives <table
        // border="0">x</table>.
        attributes.forEach { (key, value) ->
            if (value != null) append(' ').append(key).append("=\"").append(value).append('"')
        }
        append('>').append(content).append("</").append(name).append('>')
    }
}
