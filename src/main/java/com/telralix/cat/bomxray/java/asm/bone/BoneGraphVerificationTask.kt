package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.common.task.TaskContext
import mu.KotlinLogging
import org.objectweb.asm.tree.MethodNode

/**
 * Applies the bone graph rules to the graph of one method; fails when any rule does not pass.
 * The class name and method only identify the method in the log.
 */
class BoneGraphVerificationTask(
    private val className: String,
    private val method: MethodNode,
) : RulesTask(
    listOf(
        NoSelfLoops,
        ControlFlowFromTailStatementToBoneLabel,
        ControlFlowFromLabelToItsHeadStatement,
        LocalVariableMetadataConnectedOnlyToLocalVariable,
        TemporaryVariableContainedIn,
    )
) {
    /**
     * Logs before the rules run, so a failing rule's error follows the line naming its method.
     */
    override fun run(context: TaskContext) {
        // The message is built only when debug logging is enabled.
        log.debug { "Verify bones of $className.${method.name}${method.desc}" }
        super.run(context)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
