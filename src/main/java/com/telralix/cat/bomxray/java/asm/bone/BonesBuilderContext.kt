/*
 * Gathers the parts of one method body as they are found: statements grouped into labeled blocks,
 * plus parameters, return type, exception handlers, variables with optional local-variable
 * metadata, and every value the statements reference. Most add methods use check, so a duplicate
 * throws IllegalStateException. A label must be registered through addLabel or addStatement before
 * addLocation, because addLocation reads the block without creating it. Blocks also link to each
 * other through next/previous, and getFirstOrNextStatementOrNull follows those links to find the
 * first statement.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import mu.KotlinLogging

class BonesBuilderContext(
    val instructions: Instructions
) {
    /**
     * mutableMapOf keeps insertion order, so blocks iterate in the order their labels were first
     * seen.
     */
    val labeledBlocks: MutableMap<BoneLabel, Block> = mutableMapOf()

    /**
     * Creates the block only on first use, so the trace line is logged once per label.
     */
    private fun getOrCreateBlock(label: BoneLabel): Block = labeledBlocks.getOrPut(label) {
        log.trace { "Add label: $label" }
        Block(label)
    }

    /**
     * Throws IllegalStateException for a label that was never registered.
     */
    private fun getBlock(label: BoneLabel): Block = labeledBlocks[label] ?: error("Missing block: $label")

    /**
     * getNextStatementOrNull searches this flat list, while addStatement appends only to the list
     * of a block.
     */
    val statements: MutableList<BoneStatement> = mutableListOf()

    fun getNextStatementOrNull(statement: BoneStatement): BoneStatement? {
        // indexOf compares with equals and takes the first match, so it returns -1 for a statement
        // that is absent.
        val i = statements.indexOf(statement)
        // Null for an absent or final statement. With size 3, index 2 is outside 0 until 2, so the
        // result is null.
        return if (i in 0 until statements.size-1) statements[i+1] else null
    }

    fun getFirstOrNextStatementOrNull(label: BoneLabel): BoneStatement? {
        // Creates the block if the label is unknown, then moves along next past empty blocks. The
        // result is null when the chain ends without a statement.
        var block: Block? = getOrCreateBlock(label)
        while (block?.statements?.isEmpty() == true) {
            block = block.next
        }
        return block?.head
    }

    var method: BoneMethod? = null

    fun addMethod(method: BoneMethod) {
        // A context holds exactly one method, and a second call throws.
        check(this.method == null) { "Duplicate method: $method" }

        log.trace { "Add method: $method" }

        this.method = method
    }

    /**
     * Keyed by slot index, and reusing an index throws.
     */
    val parameters: MutableMap<Int, BoneVariable> = mutableMapOf()

    fun addParameter(index: Int, param: BoneVariable) {
        check(index !in parameters) { "Duplicate parameter: $param" }

        log.trace { "Add parameter: $param" }

        parameters[index] = param
    }

    var returnType: BoneValue? = null

    fun addReturnType(value: BoneValue) {
        check(returnType == null) { "Duplicate return-type: $returnType" }

        log.trace { "Add return-type: $value" }

        returnType = value
    }

    val exceptionHandlers: MutableSet<BoneExceptionHandler> = mutableSetOf()

    fun addExceptionHandler(exceptionHandler: BoneExceptionHandler) {
        check(exceptionHandler !in exceptionHandlers) { "Duplicate exception-handler: $exceptionHandler" }

        log.trace { "Add exception-handler: $exceptionHandler" }

        exceptionHandlers.add(exceptionHandler)
    }

    fun addLabel(label: BoneLabel) {
        log.trace { "Add label: $label" }
        getOrCreateBlock(label)
    }

    fun addLocation(label: BoneLabel, location: BoneLocation) {
        log.trace { "Add location: $label: $location" }

        val block = getBlock(label)
        // A repeated location is only logged, and the last call wins.
        if (block.location != null) {
            log.trace { "Duplicate block location: $label: previous=${block.location} updated=$location" }
        }

        block.location = location
    }

    val variables: MutableSet<BoneVariable> = mutableSetOf()

    val localVariableMetadata: MutableSet<LocalVariableMetadata> = mutableSetOf()

    /**
     * Has entries only for variables added with non-null metadata, so temporaries never appear
     * here.
     */
    val variableMetadata: MutableMap<BoneVariable, LocalVariableMetadata> = mutableMapOf()

    fun addLocalVariableMetadata(metadata: LocalVariableMetadata) {
        check(metadata !in localVariableMetadata) { "Duplicate local-variable metadata: $metadata" }
        log.trace { "Add local-variable metadata: $metadata" }
        localVariableMetadata.add(metadata)
    }

    fun addParameterVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) =
        addVariable(variable, metadata)

    fun addLocalVariable(variable: LocalVariable, metadata: LocalVariableMetadata?) =
        addVariable(variable, metadata)

    fun addTemporaryVariable(variable: BoneVariable) = addVariable(variable, null)

    private fun addVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) {
        check(variable !in variables) { "Duplicate variable: $variable, metadata=$metadata" }

        log.trace { "Add variable: $variable, metadata=$metadata" }

        variables.add(variable)

        if (metadata != null) {
            variableMetadata[variable] = metadata
        }
    }

    val values: MutableSet<BoneValue> = mutableSetOf()

    fun addValue(value: BoneValue) {
        check(value !in values) { "Duplicate value: $value" }

        log.trace { "Add value: $value" }

        values.add(value)

        // The value is stored before its operands are visited, so nested expressions are recorded
        // once, and a reference back to an already stored value stops the recursion.
        if (value is BoneExpression) {
            value.values.forEach { maybeAddValue(it) }
        }
    }

    fun maybeAddValue(value: BoneValue) {
        if (value !in values) {
            addValue(value)
        }
    }

    fun addStatement(label: BoneLabel, statement: BoneStatement): BoneStatement {
        val block = getOrCreateBlock(label)

        check(statement !in block.statements) { "Duplicate statement: $label: $statement" }

        log.trace { "Add statement: $label: $statement" }

        // The statement records the label of its block. Duplicates are checked only inside that
        // block, not across blocks.
        statement.block = block.label
        block.statements.add(statement)

        statement.values.forEach { maybeAddValue(it) }

        return statement
    }

    /**
     * As a data class, equality and hashCode use only label, so two blocks with the same label are
     * equal.
     */
    data class Block(
        val label: BoneLabel,
    ) {
        var location: BoneLocation? = null
        val statements: MutableList<BoneStatement> = mutableListOf()
        var next: Block? = null
        var previous: Block? = null

        /**
         * Lazy: the value is computed on first read and then cached, so later additions do not
         * change it. Reading it while statements is empty throws NoSuchElementException.
         */
        val head: BoneStatement by lazy { statements.first() }
        val tail: BoneStatement by lazy { statements.last() }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
