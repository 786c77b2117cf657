/*
 * Renders a Bones structure, meaning a method's labelled statement blocks, variables, routing and
 * exception handlers, as indented text to a PrintWriter. print resets per-call state and measures
 * column widths over the whole structure. It then calls render, which writes the header, body,
 * routing and exception sections, each switched by its own flag. Statement lines go through code,
 * which puts the current statement's source line number before each line, padded to a shared
 * width. Several sections are handed to closure classes built with this printer and writer, so the
 * indent counter and width fields are shared state across those calls.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.io.PrintBuffer

import java.io.PrintWriter

import mu.KotlinLogging

import org.springframework.stereotype.Component

@Component
class BonesPrinter(
    internal val textifier: BoneTextifier
) {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * Each flag turns on one section in render; includeHeader covers the class, method and
     * variable sections together.
     */
    var includeHeader = true
    var includeBody = true
    /**
     * Also controls whether code and renderLabel write the line-number gutter at all.
     */
    var includeLocations = true
    var includeRouting = true
    var includeExceptionHandlers = true

    /**
     * Floor for the routing label column: if every label describes as three characters, the column
     * is still 6 wide.
     */
    var minLabelLength = 6
    var commentPrefix = "// "
    var lineNumberSeparator = " | "
    var codePrefix = "   "
    var indentPad = "  "

    /**
     * Per-print state, reset or recomputed by print; a null currentLocation makes code write a
     * blank gutter of the same width.
     */
    private var currentLocation: BoneLocation? = null
    private var maxLineNumber = 0
    private var maxLineNumberColumnLength = 0
    private var maxLabelLength = 0
    /**
     * Length of the longest exception handler type name, or 0 when there are no handlers.
     */
    internal var maxExceptionTypeLength = 0

    private var indent = 0

    /**
     * The widths must be computed before render, because every gutter and label column pads to
     * them.
     */
    fun print(out: PrintWriter, bones: Bones) {
        currentLocation = null
        indent = 0

        maxLineNumber = calculateMaxLineNumber(bones)
        maxLineNumberColumnLength = maxLineNumber.toString().length
        maxLabelLength = calculateMaxLabelLength(bones)
        maxExceptionTypeLength = calculateMaxExceptionTypeLength(bones)

        render(out, bones)
    }

    /**
     * Statements without a location are skipped; with none at all the result is 0, so the gutter
     * is one character wide.
     */
    private fun calculateMaxLineNumber(bones: Bones): Int =
        bones.statements.fold(0) { result: Int, statement: BoneStatement ->
            val location = statement.location
            location?.let { Math.max(result, it.line) } ?: result
        }

    private fun calculateMaxLabelLength(bones: Bones): Int =
        bones.labels.fold(minLabelLength) { result: Int, label: BoneLabel ->
            Math.max(result, textifier.describe(label).length)
        }

    private fun calculateMaxExceptionTypeLength(bones: Bones): Int =
        bones.exceptionHandlers.fold(0) { result: Int, (type): BoneExceptionHandler ->
            Math.max(result, type.name.length)
        }

    /**
     * The counter is lowered only when block returns normally; after an exception it stays raised
     * until the next print resets it to 0.
     */
    internal fun indent(block: () -> Unit) {
        indent++
        block()
        indent--
        check(indent >= 0)
    }

    /**
     * Parts are joined with spaces and then split on newlines, so a multi-line description gets a
     * gutter and indent on every line.
     */
    internal fun code(out: PrintWriter, vararg parts: Any) {
        val sequence = parts.joinToString(" ")

        sequence.split("\n").forEach { line ->
            if (includeLocations) {
                currentLocation?.let {
                    out.printf("%-${maxLineNumberColumnLength}s", it.line)
                    out.print(lineNumberSeparator)
                } ?: run {
                    out.print(" ".repeat(maxLineNumberColumnLength))
                    out.print(lineNumberSeparator)
                }
            }
            out.print(codePrefix)
            out.print(indentPad.repeat(indent))
            out.println(line)
        }
    }

    /**
     * The header sits at the current indent, the body indents itself, and a blank line always
     * closes the section.
     */
    private fun section(out: PrintWriter, name: String, block: () -> Unit) {
        out.print(indentPad.repeat(indent))
        out.println("[$name]")
        block()
        out.println()
    }

    internal fun println(out: PrintWriter, vararg parts: Any) {
        out.print(indentPad.repeat(indent))
        out.println(parts.joinToString(" "))
    }

    private fun comment(out: PrintWriter, vararg parts: Any) {
        out.print(commentPrefix)
        out.print(indentPad.repeat(indent))
        out.println(parts.joinToString(" "))
    }

    private fun render(out: PrintWriter, bones: Bones) {
        if (includeHeader) {
            renderHeader(out, bones)
        }
        if (includeBody) {
            renderBody(out, bones)
        }
        if (includeRouting) {
            renderRouting(out, bones)
        }
        if (includeExceptionHandlers) {
            renderExceptionHandlers(out, bones)
        }
    }

    private fun renderHeader(out: PrintWriter, bones: Bones) {
        renderClass(out, bones)
        renderMethod(out, bones)
        renderVariables(out, bones)
    }

    private fun renderClass(out: PrintWriter, bones: Bones) {
        section(out, "class") {
            indent {
                println(out, textifier.describe(bones.method.declaringClass))
            }
        }
    }

    private fun renderMethod(out: PrintWriter, bones: Bones) {
        section(out, "method", BonesPrinterRenderMethodClosure(bones, this, out))
    }

    private fun renderVariables(out: PrintWriter, bones: Bones) {
        // local variables
        if (bones.localVariables.any()) {
            section(out, "locals") {
                indent(BonesPrinterRenderVariablesClosure1x1(bones, this, out))
            }
        }

        // temporary variables
        if (bones.temporaryVariables.any()) {
            section(out, "temporary") {
                indent(BonesPrinterRenderVariablesClosure2x1(bones, this, out))
            }
        }
    }

    private fun renderBody(out: PrintWriter, bones: Bones) {
        // statements
        section(out, "body") {
            bones.labels.forEach { label ->
                renderBlock(out, bones, label)
            }
        }
    }

    /**
     * currentLocation is updated before each statement so code labels it with that statement's
     * line, and it keeps the last value after the block ends.
     */
    internal fun renderBlock(out: PrintWriter, bones: Bones, label: BoneLabel) {
        renderLabel(out, label)
        for (statement in bones.blockStatements(label)) {
            currentLocation = statement.location
            renderStatement(out, statement)
        }
    }

    /**
     * Labels get a blank gutter but no codePrefix or indent, so they print flush against the
     * separator, left of the statements.
     */
    private fun renderLabel(out: PrintWriter, label: BoneLabel) {
        if (includeLocations) {
            out.print(" ".repeat(maxLineNumberColumnLength))
            out.print(lineNumberSeparator)
        }
        out.println(textifier.describe(label))
    }

    /**
     * Dispatches on the concrete statement type; any type not listed here raises a
     * RuntimeException naming its class.
     */
    fun renderStatement(out: PrintWriter, statement: BoneStatement) {
        if (statement is ArrayStoreStatement) {
            // An array index that is neither a constant nor a variable fails this check with an
            // IllegalStateException before anything is written.
            check(statement.index is ConstantValue || statement.index is BoneVariable) {
                "Unexpected arraystore index: ${statement.index}; expected a Constant or Variable; found: ${statement.index}"
            }
            code(
                out,
                "arraystore",
                textifier.describe(statement.arrayref),
                "[${textifier.describe(statement.index)}]",
                "=",
                textifier.describe(statement.value)
            )
        }
        else if (statement is AssignStatement) {
            // The assignment target may be a local, a temporary or a field expression; any other
            // target type is rejected.
            when (val variable = statement.variable) {
                is LocalVariable -> {
                    code(
                        out,
                        textifier.describe(variable),
                        "=",
                        textifier.describe(statement.value)
                    )
                }
                is TemporaryVariable -> {
                    // Temporaries are printed with their type, in the form "name: type = value".
                    code(
                        out,
                        "${textifier.describe(variable)}:",
                        textifier.describe(variable.type),
                        "=",
                        textifier.describe(statement.value)
                    )
                }
                is FieldExpression -> {
                    code(
                        out, textifier.describe(variable),
                        "=",
                        textifier.describe(statement.value)
                    )
                }
                else -> {
                    throw RuntimeException("Unhandled statement: $statement")
                }
            }
        }
        else if (statement is IfStatement) {
            code(
                out,
                "if",
                textifier.describe(statement.condition),
                "goto",
                textifier.describe(statement.label)
            )
        }
        else if (statement is MonitorStatement) {
            // Any kind other than ENTER is printed as unlock.
            val token = if (statement.kind == MonitorStatement.Kind.ENTER) "lock" else "unlock"
            code(
                out,
                token,
                textifier.describe(statement.objectref)
            )
        }
        else if (statement is ReturnStatement) {
            if (statement.value != null) {
                code(out, "return", textifier.describe(statement.value))
            }
            else {
                code(out, "return")
            }
        }
        else if (statement is GotoStatement) {
            code(
                out,
                "goto",
                textifier.describe(statement.label)
            )
        }
        else if (statement is SwitchStatement) {
            // The opening brace, the indented cases and the closing brace are written in that
            // order at the current indent.
            code(out, "switch", textifier.describe(statement.index), "{")
            indent(BonesPrinterRenderStatementClosure(statement, this, out))
            code(out, "}")
        }
        else if (statement is ThrowStatement) {
            code(out, "throw", textifier.describe(statement.value))
        }
        else if (statement is InvokeStatement) {
            code(
                out,
                textifier.describe(statement.expression)
            )
        }
        else {
            throw RuntimeException("Unhandled statement: $statement (${statement::class.java})")
        }
    }

    /**
     * PrintBuffer is passed where a PrintWriter is expected; the gutter uses whatever
     * currentLocation and widths the last print left behind.
     */
    fun renderStatement(statement: BoneStatement): String {
        val buff = PrintBuffer()
        renderStatement(buff, statement)
        return buff.toString()
    }

    private fun renderRouting(out: PrintWriter, bones: Bones) {
        section(out, "routing") {
            // With maxLabelLength 8 the format is "%-8s", so every label is padded to one column.
            val labelFormat = "%-${maxLabelLength}s"
            val handlerLabels = bones.exceptionHandlers.map(BonesPrinterRenderRoutingHandlerLabelsClosure1x1)
            val route = BonesPrinterRenderRoutingRouteClosure1x1(this, out, labelFormat, handlerLabels)
            indent(BonesPrinterRenderRoutingClosure1x1(bones, route))
        }
    }

    private fun renderExceptionHandlers(out: PrintWriter, bones: Bones) {
        // The exceptions section is left out when there are no handlers, while routing is written
        // whenever its flag is on.
        if (bones.exceptionHandlers.any()) {
            section(out, "exceptions") {
                indent(BonesPrinterRenderExceptionHandlersClosure1x1(this, bones, out))
            }
        }
    }
}
