/*
 * Verifies one method's instruction graph by handing RulesTask the shared RULES list and a lambda
 * that logs the method at debug level. The class name and method serve only to name the method in
 * that message, written as owner, then method name, then descriptor.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.rule.RulesTask
import mu.KotlinLogging
import org.objectweb.asm.tree.MethodNode

/**
 * Applies every [InstructionGraphVerificationRule] to the instruction graph of [method]; any
 * failure ends the build with an [IllegalStateException].
 */
class InstructionGraphVerificationTask(className: String, method: MethodNode) :
    RulesTask(RULES, { log.debug { "Verifying instruction graph: $className.${method.name}${method.desc}" } }) {
    companion object {
        /**
         * One logger shared by every instance, used by the lambda each task passes to its
         * superclass.
         */
        private val log = KotlinLogging.logger {}

        /**
         * Built once and shared by all tasks; its 24 rules are in alphabetical order except
         * SentinelEntryExitReachability, which comes last.
         */
        val RULES: List<InstructionGraphVerificationRule> = listOf(
            AtLeastOneControlFlowSuccessorPerInstruction,
            AtLeastOneCreatesSuccessorForLabelInstruction,
            AtLeastTwoControlFlowSuccessorsPerJumpInstruction,
            BlockSanityOfPredecessorsForLabelInstruction,
            BlockSanityOfSuccessorsForLabelInstruction,
            ControlFlowFromReturnToSentinelExit,
            ControlFlowGraphIsConnected,
            DefUseConnectivityForLoadStoreInstructions,
            DefUseTagsOnLoadStoreInstructions,
            FrameValueReachabilityToInstruction,
            IncomingControlFlowForLabelInstruction,
            InstructionsWithoutIncomingControlFlowAreLabelInstructions,
            LabelBlockSanity,
            LocalVariableMetadataScope,
            MetadataEdgeSlot,
            MethodSentinelEntryConnectedness,
            NewOperationFrameValueDataFlowDirection,
            NoSelfLoops,
            OutgoingControlFlowForLabelInstruction,
            OutgoingControlFlowForLocationInstruction,
            SentinelEntryDominatesAllInstructions,
            SentinelExitPostDominatesAllInstructions,
            ThrowsEdgePerThrowInstruction,
            SentinelEntryExitReachability,
        )
    }
}
