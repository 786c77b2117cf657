package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.collect.ImmutableList
import com.google.common.collect.LinkedListMultimap
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.java.asm.LabelResolver
import com.telralix.cat.bomxray.java.asm.MethodContext
import mu.KotlinLogging
import org.objectweb.asm.Label
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
class BoneLabelManager : LabelResolver {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * The context this manager was initialized in.
     */
    private lateinit var methodContext: MethodContext

    private val labels: MutableMap<Label, BoneLabel> = mutableMapOf()
    private val _order: MutableList<BoneLabel> = mutableListOf()
    /**
     * Each read copies the list, so callers get a snapshot that later create() calls do not
     * change.
     */
    val order: ImmutableList<BoneLabel>
        get() = ImmutableList.copyOf(_order)

    fun init(context: MethodContext) {
        // A prototype-scoped manager is bound to a single method, so calling init a second time
        // fails instead of mixing two methods' labels.
        check(!::methodContext.isInitialized) { "Already initialized" }
        log.trace { "Init: $context" }
        methodContext = context

        // TODO: manage ASM labels from LineNumber and LocalVariable entry start/end labels, as well!

        // if the method already has some labels, just extract out their associations and ordering
        detectInstructionLabels(context.method)
    }

    /**
     * Get all instructions that map to a label.
     */
    fun instructions(label: BoneLabel): List<AbstractInsnNode> {
        // Multimap lookup returns an empty list for a label with no instructions, not null.
        return labelInstructions[label]
    }

    private val instructionLabels: MutableMap<AbstractInsnNode, BoneLabel> = mutableMapOf()
    private val labelInstructions: LinkedListMultimap<BoneLabel, AbstractInsnNode> = LinkedListMultimap.create()

    private fun detectInstructionLabels(method: MethodNode) {
        // it's not a label unless one is detected, so initialize to "entry" label
        var label: BoneLabel = SentinelLabel.ENTRY_LABEL
        // The counter starts at 1, so the first LabelNode gets index 1. Instructions before it
        // fall under FIRST_LABEL, which takes no index.
        var i = 1 // sequence ids are 1-biased

        method.instructions.forEach {
            // TODO: assert there are no outstanding frames to be made concrete?

            if (it is LabelNode) {
                // Each LabelNode starts a new label numbered from 1 in instruction order, and the
                // label node itself is recorded under the label it starts. A repeated ASM label
                // makes create() fail.
                label = create(i++, it.label)
            }
            else if (label == SentinelLabel.ENTRY_LABEL) {
                // there are some instructions before any label was specified,
                // so they are associated with the special "first" label
                label = SpecialLabel.FIRST_LABEL
                // FIRST_LABEL is added to the order only once, because after this the current
                // label is no longer ENTRY_LABEL. An empty instruction list records nothing.
                _order.add(SpecialLabel.FIRST_LABEL)
            }

            instructionLabels[it] = label
            labelInstructions.put(label, it)
        }
    }

    fun create(index: Int, label: Label): BoneLabel {
        // Each ASM label may be mapped only once, because a second mapping would split the
        // references to it between two BoneLabels.
        require(!labels.containsKey(label)) { "Duplicate mapping for label: $label" }

        // BoneLabel should reference an ASM-label
        val name = label.toString()
        val result = BoneLabel.create(index, name)

        log.trace { "Created label: $result from $label" }

        labels[label] = result
        // Labels are added to the order when they are created, so the order follows instruction
        // order during detection.
        _order.add(result)

        return result
    }

    /**
     * An ASM label that was never created throws NoSuchElementException here.
     */
    operator fun get(label: Label): BoneLabel {
        // TODO: use require() here?
        return labels.getValue(label)
    }

    operator fun get(labelNode: LabelNode): BoneLabel {
        return get(labelNode.label)
    }

    operator fun get(instruction: AbstractInsnNode): BoneLabel {
        // This only works for instructions of the method given to init. Any other instruction
        // throws.
        return instructionLabels.getValue(instruction)
    }

    override fun apply(label: Label): String {
        return get(label).toString()
    }
}
