/*
 * Turns one method's Bone model, read as a BonesBuilderContext from the task attributes, into a
 * mutable graph of nodes and edges, then stores that graph back in the attributes under
 * MutableGraph. run sets the lateinit fields from the context and then calls the record methods in
 * a fixed order: method and sentinel labels, block labels and statement nodes, variables, values
 * and expressions, per-block control and data edges, exception handlers, an edge from the last
 * label to exit, and removal of unused variables. The graph is created once, when the task is
 * constructed, and each run adds to that same instance.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.graph.TypeOf
import com.telralix.cat.bomxray.bone.graph.addContainsEdge
import com.telralix.cat.bomxray.bone.graph.addControlEdge
import com.telralix.cat.bomxray.bone.graph.addDataEdge
import com.telralix.cat.bomxray.bone.graph.addMetaEdge
import com.telralix.cat.bomxray.bone.graph.addScopeEdge
import com.telralix.cat.bomxray.bone.graph.addThrowsEdge
import com.telralix.cat.bomxray.bone.graph.prototype
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.maybeAddNode
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.Type

import javax.inject.Provider

import mu.KotlinLogging

/**
 * Converts Bone representation into a [Graph].
 */
class BoneGraphBuilderTask(typesProvider: Provider<JavaTypes>) : Task {
    /**
     * Created once per task from the JavaTypes provider and never replaced, so every run writes
     * into this one graph, which run also places in the context attributes.
     */
    private val graph: MutableGraph<NodeEntity, EdgeEntity> = prototype(typesProvider.get())

    /**
     * When false, no method node is added and no method-to-entry control edge is drawn;
     * recordVariables still reads method with !! when metadata is enabled.
     */
    var includeMethod = true

    /**
     * Only recordType reads this, so turning it off drops every type node and TypeOf edge in one
     * place.
     */
    var includeTypes = true

    /**
     * Controls metadata nodes, their contains edge from the method, their scope edges to labels
     * and the meta edges from variables to them.
     */
    var includeLocalVariableMetadata = true

    /**
     * Off by default; when on, each block's location becomes a node linked to the block label by a
     * meta edge.
     */
    var includeLocationEntities = false

    /**
     * Controls only the line tag on statements; recordStatement assigns the block location to each
     * statement whatever this is set to.
     */
    var includeLocationTags = true

    /**
     * These lateinit fields are set at the start of run and shared by every record method, so none
     * of those methods can run before run has copied them.
     */
    private lateinit var builderContext: BonesBuilderContext
    private lateinit var labeledBlocks: Map<BoneLabel, BonesBuilderContext.Block>
    private lateinit var statements: MutableList<BoneStatement>

    private var method: BoneMethod? = null
    private lateinit var parameters: Map<Int, BoneVariable>
    private var returnType: BoneValue? = null
    private lateinit var exceptionHandlers: MutableSet<BoneExceptionHandler>

    private lateinit var variables: Set<BoneVariable>
    private lateinit var localVariableMetadata: Set<LocalVariableMetadata>
    private lateinit var variableMetadata: Map<BoneVariable, LocalVariableMetadata>

    private lateinit var values: Set<BoneValue>

    override fun run(context: TaskContext) {
        val attributes = context.attributes

        this.builderContext = attributes.require(BonesBuilderContext::class)
        this.labeledBlocks = builderContext.labeledBlocks
        this.statements = builderContext.statements

        this.method = builderContext.method
        this.parameters = builderContext.parameters
        this.returnType = builderContext.returnType
        this.exceptionHandlers = builderContext.exceptionHandlers

        this.variables = builderContext.variables
        this.localVariableMetadata = builderContext.localVariableMetadata
        this.variableMetadata = builderContext.variableMetadata

        this.values = builderContext.values

        // Record metrics when available
        if (graph is GraphAttributesAware) {
            graph.attributes[MetricRegistry::class] = context.metrics
        }

        // Method
        recordMethod()

        // Sorting by label index fixes the order that computeBlocksAndStatements uses to link
        // neighbours, for example indices 2,0,1 become 0,1,2, and block 1 gets 0 as previous and 2
        // as next. computeBlocksAndStatements must run before recordVariables, because labelsOf
        // there only finds label nodes that are already in the graph.
        val blocks = labeledBlocks.values.sortedBy { it.label.index }

        // Compute statements (links)
        computeBlocksAndStatements(blocks)

        // Variables
        recordVariables()

        // Values
        recordValues()

        // Blocks and statements
        recordBlocks(blocks)

        // Exception handlers
        if (exceptionHandlers.isNotEmpty()) {
            log.trace { "Record ${exceptionHandlers.size} exception handlers" }

            // Each handler becomes a node that contains its own label, has EXCEPTION scope edges
            // to every label node its scope contains, and contains each ExceptionValue whose
            // handler equals its label. Finding those values scans the whole value set once per
            // handler.
            exceptionHandlers.forEach { handler ->
                // Tags
                handler.tag(StructureTags.scope(handler.scope))

                // Nodes
                graph.addNode(handler)

                // h -> l
                graph.addContainsEdge(handler, handler.label)

                // h -> ls
                labelsOf(handler.scope).forEach { l ->
                    graph.addScopeEdge(handler, l).tag(StructureTags.EXCEPTION)
                }

                // h -> e
                values.forEach { v ->
                    if (v is ExceptionValue && v.handler == handler.label) {
                        graph.addContainsEdge(handler, v)
                    }
                }
            }
        }

        // Last label -> exit
        graph.types.find<BoneLabel>()
            .filter { it !is SentinelLabel }
            .maxByOrNull { it.index }!!
            .let { lastLabel ->
                graph.addControlEdge(lastLabel, SentinelLabel.EXIT_LABEL)
                    .tag(StructureTags.LABEL_SENTINEL)
            }

        // Analyze variables and remove those with no usage (likely dead-code)
        val variablesToRemove = mutableSetOf<BoneVariable>()
        // A variable stays only if at least one incident edge is a Data edge. Type, meta and
        // contains edges alone do not keep it, so such a variable is removed from the graph and
        // from the set.
        variables.forEach { variable ->
            if (graph.incidentEdges(variable).filterIsInstance<Data>().none()) {
                variablesToRemove.add(variable)
                graph.removeNode(variable)
            }
        }
        // Reassigns the shared field to a new set without the pruned variables. The builder
        // context's own set is left as it was.
        variables = variables.minus(variablesToRemove)

        // Hands the finished graph to later tasks through the context attributes, keyed by the
        // MutableGraph class.
        context.attributes.put(MutableGraph::class.java, graph)
    }

    //
    // Records
    //

    private fun labelsOf(scope: BoneScope): Sequence<BoneLabel> = graph.types.find<BoneLabel>().filter { label ->
        scope.contains(label)
    }

    /**
     * Adds every block label and statement as nodes and links the blocks to each other, filling
     * the shared statements list in block order, so its first entry is the first statement that
     * recordBlocks treats as the entry.
     */
    private fun computeBlocksAndStatements(blocks: List<BonesBuilderContext.Block>) {
        // Track previous and next block in relation to current
        log.trace { "computeBlocksAndStatements(..)" }
        val iter = blocks.listIterator()
        while (iter.hasNext()) {
            // At this point hasPrevious and previousIndex refer to the block returned by the last
            // next(). For blocks [A,B,C], on the second pass previousIndex is 0, which gives A,
            // and after next() nextIndex is 2, which gives C.
            var previous: BonesBuilderContext.Block? = null
            if (iter.hasPrevious()) {
                previous = blocks[iter.previousIndex()]
            }
            val block = iter.next()
            graph.addNode(block.label)
            if (previous != null) {
                block.previous = previous
            }

            if (iter.hasNext()) {
                block.next = blocks[iter.nextIndex()]
            }

            // Nodes
            block.statements.forEach {
                graph.addNode(it)
                // Appends to the context's list without clearing it, so the list ends up holding
                // any statements it had before, then these in sorted block order.
                statements.add(it)
            }
        }
    }

    //
    // Method
    //

    private fun recordMethod() {
        // The entry and exit sentinels are added even when includeMethod is false, since
        // statements, variables and the final label edge all point to them.
        log.trace { "Record method: $method" }
        if (includeMethod) {
            method?.let { graph.addNode(it) }
        }

        // Entry & Exit
        graph.addNode(SentinelLabel.ENTRY_LABEL)
        graph.addNode(SentinelLabel.EXIT_LABEL)

        // method -> Entry
        if (includeMethod) {
            method?.let {
                graph.addControlEdge(it, SentinelLabel.ENTRY_LABEL)
                    .tag(StructureTags.LABEL_SENTINEL)
            }
        }

        // Return type
        returnType?.let {
            // The return value is tagged with its kind and RETURN_TYPE before it becomes a node,
            // and ReturnStatements later get meta edges to it.
            it.tag(StructureTags.kind(it.kind)).tag(StructureTags.RETURN_TYPE)

            graph.addNode(it)

            recordType(it, type = it.type)
        }
    }

    //
    // Variables
    //

    private fun recordVariables() {
        log.trace { "Record ${variables.size} variables" }

        // Meta
        if (includeLocalVariableMetadata) {
            // Each metadata entry gets its slot index and scope as tags, a type edge, a contains
            // edge from the method and LOCAL scope edges to the label nodes inside its scope.
            localVariableMetadata.forEach {
                log.trace { "Record metadata: index=${it.index}, scope=${it.scope}, type=${it.type}" }

                it.tag(StructureTags.index(it.index))
                    .tag(StructureTags.scope(it.scope))

                graph.addNode(it)
                recordType(it, type = it.type)

                // m -> mv
                graph.addContainsEdge(method!!, it)

                // mv -> l
                labelsOf(it.scope).forEach { l ->
                    graph.addScopeEdge(it, l).tag(StructureTags.LOCAL)
                }
            }
        }

        // Variable
        variables.forEach {
            // Every variable is added as a node even if it is unused, so the pruning step in run
            // can check its edges later.
            log.trace { "Record variable[kind=${it.kind}]: index=${(it as? LocalVariable)?.index}, type=${it.type}" }

            // Nodes
            graph.addNode(it)

            // Tags
            it.tag(StructureTags.kind(it.kind))

            if (it is LocalVariable) {
                it.tag(StructureTags.index(it.index))
            }

            // Type
            recordType(node = it, type = it.type)

            // Entry -> v
            if (requiresDataFlowFromSentinelEntry(it)) {
                // Only variables that pass requiresDataFlowFromSentinelEntry get a data edge from
                // the entry sentinel, which marks them as defined on entry.
                graph.addDataEdge(SentinelLabel.ENTRY_LABEL, it)
                    .tag(DataTags.ENTRY)
            }

            // v -> m
            if (includeLocalVariableMetadata) {
                // Variables with no entry in variableMetadata simply get no meta edge.
                val meta = variableMetadata[it]
                if (meta != null) {
                    graph.addMetaEdge(it, meta)
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, this reads (in parameters and a LocalVariable whose symbol
     * is PARAM) or (symbol is THIS). So a THIS variable qualifies even when parameters does not
     * contain it, while a PARAM local qualifies only when it is in parameters.
     */
    private fun requiresDataFlowFromSentinelEntry(variable: BoneVariable): Boolean {
        return parameters.containsValue(variable) && (variable is LocalVariable && variable.symbol.kind == BoneSymbol.Kind.PARAM) || variable.symbol.kind == BoneSymbol.Kind.THIS
    }

    //
    // Values
    //

    @Suppress("NestedBlockDepth")
    private fun recordValues() {
        log.trace { "Record ${values.size} values" }

        // Visit all expressions
        val expressions: MutableSet<BoneExpression> = mutableSetOf()

        // Variables are skipped here because recordVariables already handled them. This first pass
        // gives each remaining value its kind tag, node and type before any expression edges are
        // drawn in the second pass.
        values.subtract(variables).forEach { value ->
            log.trace { "Record value[${value.kind}]: type=${value.type}" }

            // Tags
            value.tag(StructureTags.kind(value.kind))

            // Add node and type if needed
            graph.maybeAddNode(value)
            recordType(node = value, type = value.type)

            // Record expression
            if (value is BoneExpression) {
                expressions.add(value)
            }
        }

        // Expressions
        expressions.forEach { e ->
            recordExpression(e)
        }
    }

    /**
     * Each operand is contained by the expression and gets a READ data edge into it, tagged with
     * its position. For a+b, a gets index 0 and b gets index 1.
     */
    private fun recordExpression(expression: BoneExpression) {
        log.trace { "Record expression: $expression" }

        expression.tag(StructureTags.arity(expression.arity))
            .tag(StructureTags.operator(expression.operator))

        expression.values.forEachIndexed { index, v ->
            // e -> v
            graph.addContainsEdge(expression, v)

            // v -> e
            graph.addDataEdge(v, expression).also { edge ->
                edge.tag(DataTags.READ)
                    .tag(StructureTags.index(index)) // Note: this retains index of an expression's argument rather than argument's index in the Java model
            }
        }

        // For a standard call, the receiver is added as a contained node with a READ edge into the
        // call. The signature is recorded only the first time it is seen, and the call gets a CALL
        // edge to it.
        if (expression is StandardInvokeExpression) {
            // Handle the call receiver
            expression.receiver.also { receiver ->
                receiver.tag(DataTags.CALL_RECEIVER)

                graph.maybeAddNode(receiver)
                recordType(receiver, receiver.type)

                // e -> r
                graph.addContainsEdge(expression, receiver)

                // r -> e
                graph.addDataEdge(receiver, expression)
                    .tag(DataTags.READ)
            }

            // e -> s
            val signature = expression.invoke.signature

            // Node
            if (!graph.containsNode(signature)) {
                recordMethodSignature(signature)
            }

            graph.addDataEdge(expression, signature)
                .tag(DataTags.CALL)

            // Arguments are paired with signature.parameters by position, so the signature must
            // have a parameter for every argument index. For f(a,b), a gets an edge to parameter 0
            // and b to parameter 1. All call sites of one signature share these parameter nodes.
            expression.values.forEachIndexed { index, arg ->
                arg.tag(DataTags.ARG)

                // a(n) -> p(n)
                val param = signature.parameters[index]
                graph.addDataEdge(arg, param)
                    .tag(StructureTags.index(index))
                    .tag(DataTags.INTER_ARG)
            }
        } else if (expression is FieldExpression) {
            val signature = expression.signature

            // Node
            if (!graph.containsNode(signature)) {
                // A field signature is added once, with a STATIC tag when its qualifiers include
                // static. Field reads and writes attach to it in recordAssignStatement.
                recordFieldSignature(signature)
            }
        }
    }

    /**
     * Each parameter is tagged with its index and contained under METHOD_PARAM, and the return
     * node under METHOD_RETURN. Assignments link that return node to the variable that receives
     * the call result.
     */
    private fun recordMethodSignature(signature: MethodSignature) {
        signature.tag(DataTags.CALL_TARGET)

        // Node
        graph.addNode(signature)

        // Adjacent method signature parameters
        signature.parameters.forEach { p ->
            p.tag(StructureTags.index(p.index))

            graph.addNode(p)
            recordType(p, type = p.type)

            // s -> p(n)
            graph.addContainsEdge(signature, p)
                .tag(DataTags.METHOD_PARAM)
        }

        graph.addNode(signature.returns)
        recordType(signature.returns, signature.returns.type)
        graph.addContainsEdge(signature, signature.returns)
            .tag(DataTags.METHOD_RETURN)
    }

    private fun recordFieldSignature(signature: FieldSignature) {
        graph.addNode(signature)

        if (signature.qualifiers.hasAny("static")) {
            signature.tag(StructureTags.STATIC)
        }
    }

    //
    // Blocks
    //

    private fun recordBlocks(blocks: List<BonesBuilderContext.Block>) {
        log.trace { "Record ${blocks.size} blocks: $blocks" }

        blocks.forEach { recordBlock(it) }

        // first() throws NoSuchElementException when no statement was collected, and
        // blocks.first() does the same below, so at least one block and one statement are needed.
        val firstStatement = statements.first()
        firstStatement.tag(ControlTags.ENTRY)
        graph.addControlEdge(SentinelLabel.ENTRY_LABEL, firstStatement)
            .tag(StructureTags.LABEL_SENTINEL)

        // The entry sentinel gets control edges to both the first statement and the first block's
        // label.
        graph.addControlEdge(SentinelLabel.ENTRY_LABEL, blocks.first().label)
            .tag(StructureTags.LABEL_SENTINEL)
    }

    private fun recordBlock(block: BonesBuilderContext.Block) {
        log.trace { "Record block: $block" }

        if (includeLocationEntities) {
            // l -> loc
            block.location?.let {
                graph.addNode(it)
                graph.addMetaEdge(block.label, it)
            }
        }

        // Statements inside a block are chained in order by plain control edges. The label points
        // to the head, and the tail is tagged.
        if (block.statements.isNotEmpty()) {
            var previous: BoneStatement? = null

            block.statements.forEach { statement ->
                recordStatement(statement, block)

                // Fall-through controls
                previous?.let { p -> graph.addControlEdge(p, statement) }
                previous = statement
            }

            // l -> h
            block.head.also { h ->
                h.tag(ControlTags.HEAD)

                // Head
                graph.addControlEdge(block.label, h)
                    .tag(StructureTags.LABEL_HEAD)
            }

            // Tail
            block.tail.tag(ControlTags.TAIL)

            // last -> next?
            previous?.also { lastStatement ->
                if (lastStatement.fallsThrough) {
                    // If the last statement falls through, it gets FALLTHROUGH edges to the next
                    // statement given by the context and to that statement's block, which must be
                    // set.
                    builderContext.getNextStatementOrNull(lastStatement)?.also { nextStatement ->
                        graph.addControlEdge(lastStatement, nextStatement).tag(ControlTags.FALLTHROUGH)
                        graph.addControlEdge(lastStatement, nextStatement.block!!).tag(ControlTags.FALLTHROUGH)
                    }
                }
            }
        } else {
            // l -> next?
            builderContext.getFirstOrNextStatementOrNull(block.label)?.let { nextBlockOrStatement ->
                graph.addControlEdge(block.label, nextBlockOrStatement)
                    .tag(StructureTags.LABEL_NEXT)

                // An empty block's label goes straight to the first statement found from that
                // label, and to that statement's block, both tagged LABEL_NEXT.
                graph.addControlEdge(block.label, nextBlockOrStatement.block!!)
                    .tag(StructureTags.LABEL_NEXT)
            }
        }
    }

    //
    // Statements
    //

    private fun recordStatement(statement: BoneStatement, block: BonesBuilderContext.Block) {
        log.trace { "Record statement: $statement, block=$block" }

        // Every statement gets its block's label as a tag and contains edges to each of its
        // values. The type-specific branches below add control and data edges.
        statement.tag(StructureTags.block(block.label))

        block.location?.also { l ->
            statement.location = l
            if (includeLocationTags) {
                statement.tag(StructureTags.line(l.line))
            }
        }

        // s -> v
        statement.values.forEach { value ->
            graph.addContainsEdge(statement, value)
        }

        // An array store is shown as a WRITE data edge from the stored value to the array
        // reference.
        if (statement is ArrayStoreStatement) {
            // v -> a
            graph.addDataEdge(statement.value, statement.arrayref)
                .tag(DataTags.WRITE)
        } else if (statement is AssignStatement) {
            recordAssignStatement(statement, block)
        } else if (statement is GotoStatement) {
            jump(statement, statement.label)
        } else if (statement is IfStatement) {
            // Conditional statements get the CONDITION tag. The fall-through path is drawn in
            // recordBlock, and the jump target is drawn by jump.
            statement.tag(ControlTags.CONDITION)

            jump(statement, statement.label)
        } else if (statement is InvokeStatement) {
            val expression = statement.expression
            expression.values.forEach { arg ->
                arg.tag(DataTags.ARG)
            }
        } else if (statement is MonitorStatement) {
            statement.tag(StructureTags.kind(statement.kind))
        } else if (statement is ReturnStatement) {
            // A return gets a control edge to exit and a meta edge to the method's return value.
            // Any returned value gets an EXIT data edge into the exit sentinel.
            statement.tag(ControlTags.EXIT)

            // Exit
            graph.addControlEdge(statement, SentinelLabel.EXIT_LABEL)
                .tag(StructureTags.LABEL_SENTINEL)

            returnType?.let { graph.addMetaEdge(statement, it) }

            statement.value?.also { value ->
                // e/a -> r
                value.tag(DataTags.RETURN)
                graph.addDataEdge(value, SentinelLabel.EXIT_LABEL)
                    .tag(DataTags.EXIT)
            }
        } else if (statement is SwitchStatement) {
            statement.tag(ControlTags.CONDITION)

            // Each case key becomes one jump tagged with that key, and the default label becomes
            // another jump tagged CASE_DEFAULT.
            statement.labels.forEach { (key, label) ->
                jump(statement, label, StructureTags.case(key))
            }

            jump(statement, statement.defaultLabel, StructureTags.CASE_DEFAULT)
        } else if (statement is ThrowStatement) {
            // s -> h
            val handler = statement.handler
            // A throw with no handler is sent to the exit sentinel. The cast gives both branches
            // of the elvis the common BoneLabel type.
            val targetHandler = handler?.label ?: SentinelLabel.EXIT_LABEL as BoneLabel

            graph.addThrowsEdge(statement, targetHandler)
        }
    }

    /**
     * The label edge always gets LABEL_JUMP plus the optional tag. When the context finds a
     * statement for the label, a direct edge carries only the optional tag. Otherwise the label
     * edge and the statement are both tagged DEAD_END.
     */
    private fun jump(statement: BoneStatement, label: BoneLabel, tag: Tag? = null) {
        val nextStatement = builderContext.getFirstOrNextStatementOrNull(label)

        // s -> l
        graph.addControlEdge(statement, label).also {
            it.tag(StructureTags.LABEL_JUMP)
            if (tag != null) {
                it.tag(tag)
            }

            if (nextStatement == null) {
                it.tag(ControlTags.DEAD_END)
            }
        }

        if (nextStatement != null) {
            // s -> s
            graph.addControlEdge(statement, nextStatement).also {
                if (tag != null) {
                    it.tag(tag)
                }
            }
        } else {
            statement.tag(ControlTags.DEAD_END)
        }
    }

    //
    // AssignStatement
    //

    @SuppressWarnings("NestedBlockDepth")
    private fun recordAssignStatement(statement: AssignStatement, block: BonesBuilderContext.Block) {
        // The first chain handles field stores and loads. The second chain runs on its own, so one
        // assignment can match a branch in each chain, for example a field assigned from a call.
        val lhs = statement.variable
        val rhs = statement.value

        log.trace { "Record assignment: ${lhs.kind}[type=${lhs.type}] = ${rhs.kind}[type=${rhs.type}]: lhs=$lhs, rhs=$rhs" }

        // NOTE: Only 1 can at max satisfy the following invariant
        if (lhs is FieldExpression && rhs is FieldExpression) {
            // Both sides being field expressions is rejected at once, before any edge for this
            // assignment is added.
            throw IllegalStateException("LHS and RSH are both ${FieldExpression::class.java.simpleName}")
        }

        // lhs is field, rhs is value/s
        if (lhs is FieldExpression && rhs !is FieldExpression) {
            // v -> f
            graph.addDataEdge(rhs, lhs)
                .tag(DataTags.READ)

            // f -> field
            graph.addDataEdge(lhs, lhs.signature)
                .tag(DataTags.WRITE)
        }

        // rhs is field, lhs is value/s
        else if (lhs !is FieldExpression && rhs is FieldExpression) {
            // field -> f
            graph.addDataEdge(rhs.signature, rhs)
                .tag(DataTags.READ)

            // f -> v
            graph.addDataEdge(rhs, lhs)
                .tag(DataTags.WRITE)
        }

        // A plain expression on the right, such as x = a + b, gives one WRITE edge from the
        // expression to x. Calls are excluded here because the next branch handles them.
        if (lhs !is FieldExpression && rhs !is FieldExpression && rhs !is StandardInvokeExpression && rhs is BoneExpression) {
            // e -> v
            graph.addDataEdge(rhs, lhs)
                .tag(DataTags.WRITE)
        }

        // Invoke
        else if (rhs is StandardInvokeExpression) {
            // For x = f(...), the statement gets a CALL control edge to the signature, the
            // signature's return node feeds x under INTER_RETURN, and the call expression writes
            // x.
            graph.addControlEdge(statement, rhs.invoke.signature)
                .tag(ControlTags.CALL)

            // Return calls
            graph.addDataEdge(rhs.invoke.signature.returns, statement.variable)
                .tag(DataTags.INTER_RETURN)

            graph.addDataEdge(rhs, statement.variable)
                .tag(DataTags.WRITE)
        }

        // neither side is an expression
        else if (lhs !is BoneExpression && rhs !is BoneExpression) {
            // v -> v
            graph.addDataEdge(rhs, lhs)
                .tag(DataTags.WRITE)
        }
    }

    //
    // Helpers
    //

    private fun recordType(node: NodeEntity, type: Type) {
        // Every type lookup goes through this helper, so the includeTypes flag controls type nodes
        // and TypeOf edges for the whole graph.
        if (includeTypes) {
            graph.maybeAddNode(type)
            graph.maybeAddEdgeOfType(node, type, TypeOf())
        }
    }

    companion object {
        /**
         * All messages are built inside lambdas, so with KotlinLogging the strings are only
         * formatted when trace logging is on.
         */
        private val log = KotlinLogging.logger {}
    }
}
