/*
 * Presents a method body stored as one mutable graph of node and edge entities, and answers
 * queries about it through the graph's type index. Each view, such as labels, statements,
 * variables or edge kinds, is looked up by class on first access and kept by a lazy delegate, and
 * some views are sorted by fixed comparators. Block-level queries combine these views with
 * traversals of outgoing edges. dataFlow and controlFlow build new graphs filtered by tag prefix
 * that reuse the source schema.
 */
package com.telralix.cat.bomxray.bone

import com.google.common.collect.HashMultimap
import com.google.common.collect.ImmutableMultimap
import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.graph.depthFirstIterator
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.schema
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.transform.EntityFilterGraphTransform
import com.telralix.cat.bomxray.graph.transform.TagPrefixPredicate
import com.telralix.cat.bomxray.graph.transform.transform
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodParameter
import com.telralix.cat.bomxray.skeleton.MethodReturn
import com.telralix.cat.bomxray.skeleton.MethodSignature

import mu.KotlinLogging

class Bones(val graph: MutableGraph<NodeEntity, EdgeEntity>) : MethodBody {
    /**
     * The type index is read once here, and every lazy view below queries it by class.
     */
    private val types = graph.types

    /**
     * Throws NoSuchElementException on first access if the graph holds no BoneMethod; if there are
     * several, whichever one find yields first is used.
     */
    override val method: BoneMethod by lazy {
        types.find(BoneMethod::class).first()
    }

    val labels: Sequence<BoneLabel> by lazy {
        types.find(BoneLabel::class).sortedWith(BonesLabelsInvokeInlinedSortedByClosure2x1())
    }

    val statements: Sequence<BoneStatement> by lazy {
        types.find(BoneStatement::class)
    }

    val variables: Sequence<BoneVariable> by lazy {
        types.find(BoneVariable::class)
    }

    val localVariables: Sequence<LocalVariable> by lazy {
        types.find(LocalVariable::class).sortedWith(BonesLocalVariablesInvokeInlinedSortedByClosure2x1())
    }

    val localVariableMetadata: Sequence<LocalVariableMetadata> by lazy {
        types.find(LocalVariableMetadata::class).sortedWith(BonesLocalVariableMetadataInvokeInlinedSortedByClosure2x1())
    }

    /**
     * Follows outgoing Meta edges from the variable and returns the first LocalVariableMetadata
     * reached, or null when there is none.
     */
    fun localVariableMetadataOf(variable: LocalVariable): LocalVariableMetadata? {
        return graph.traverseOut(Meta::class, LocalVariableMetadata::class, variable).firstOrNull()
    }

    val temporaryVariables: Sequence<TemporaryVariable> by lazy {
        types.find(TemporaryVariable::class).sortedWith(BonesTemporaryVariablesInvokeInlinedSortedByClosure2x1())
    }

    val values: Sequence<BoneValue> by lazy {
        types.find(BoneValue::class)
    }

    val expressions: Sequence<BoneExpression> by lazy {
        types.find(BoneExpression::class)
    }

    val methodInvokes: Sequence<MethodInvoke> by lazy {
        // Each StandardInvokeExpression is turned into a MethodInvoke by
        // BonesMethodInvokesClosure2x1 as the sequence is consumed, not when the view is first
        // built.
        types.find(StandardInvokeExpression::class).map(BonesMethodInvokesClosure2x1)
    }

    override val methodSignatures by lazy {
        types.find(MethodSignature::class)
    }

    override val methodParameters by lazy {
        types.find(MethodParameter::class)
    }

    override val methodReturns by lazy {
        types.find(MethodReturn::class)
    }

    override val fieldSignatures by lazy {
        types.find(FieldSignature::class)
    }

    val exceptionHandlers: Sequence<BoneExceptionHandler> by lazy {
        types.find(BoneExceptionHandler::class)
    }

    val control: Sequence<Control> by lazy {
        types.find(Control::class)
    }

    val throws: Sequence<Throws> by lazy {
        types.find(Throws::class)
    }

    val data: Sequence<Data> by lazy {
        types.find(Data::class)
    }

    val contains: Sequence<Contains> by lazy {
        types.find(Contains::class)
    }

    // Successor blocks: reached from a block's tail statement or directly from its label.
    val blockSuccessors: Multimap<BoneLabel, BoneLabel> by lazy {
        // A set multimap, so a target reached both from the tail statement and from the label is
        // stored once for that label.
        val successors: HashMultimap<BoneLabel, BoneLabel> = HashMultimap.create()
        // Only the first statement of the block tagged TAIL is followed; a block without such a
        // statement contributes only the edges leaving its label.
        labels.forEach { label ->
            statements.firstOrNull { it.block == label && it.hasTag(ControlTags.TAIL) }?.let { statement ->
                graph.traverseOut(ControlFlowEdge::class, BoneLabel::class, statement).forEach {
                    successors.put(label, it)
                }
            }
            graph.traverseOut(ControlFlowEdge::class, BoneLabel::class, label).forEach {
                successors.put(label, it)
            }
        }
        // The copy is immutable and taken on first access, so later changes to the graph are not
        // reflected in it.
        ImmutableMultimap.copyOf(successors)
    }

    @Suppress("UNCHECKED_CAST")
    fun blockStatements(label: BoneLabel): Sequence<BoneStatement> {
        // Insertion order is kept, and the label is added so that the depth-first walk can start
        // from it inside the subgraph.
        val statements = this.statements.filterTo(LinkedHashSet<NodeEntity>()) { it.block == label }
        statements.add(label)
        // The walk uses only Control edges between the block's own nodes, so the order follows
        // control flow from the label and nodes unreachable from it are left out; the result
        // passes through the filter closure and is cast unchecked, hence the suppression.
        return graph.subgraph(statements, control.toSet())
            .depthFirstIterator(label)
            .filter(BonesBlockStatementsInlinedFilterIsInstanceClosure) as Sequence<BoneStatement>
    }

    fun dataFlow(): Graph<NodeEntity, EdgeEntity> {
        // Builds a new graph that keeps the entities whose tags match the df prefix and gives it
        // the source schema; nothing is cached, so each call filters again.
        return graph.transform(EntityFilterGraphTransform(TagPrefixPredicate("df:*"))).apply {
            schema = this@Bones.graph.schema
        }
    }

    fun controlFlow(): Graph<NodeEntity, EdgeEntity> {
        // Same as dataFlow, but keeps the entities that match the cf prefix.
        return graph.transform(EntityFilterGraphTransform(TagPrefixPredicate("cf:*"))).apply {
            schema = this@Bones.graph.schema
        }
    }

    companion object {
        private val log = KotlinLogging.logger(BonesCompanionLogClosure)
    }
}
