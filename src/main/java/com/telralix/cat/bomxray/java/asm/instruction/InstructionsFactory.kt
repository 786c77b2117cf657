/*
 * Builds the instruction graph for one method by running a fixed chain of tasks that share one
 * attribute set, then wraps the graph they produce. Each call makes a fresh builder context and
 * stores it in new attributes, so separate calls share no state. The tasks are added in a fixed
 * order: analysis, graph building, tagging, pruning, metadata linking, def-use analysis and
 * metrics, with verification appended last when enabled. After the run, the graph is read back
 * from the same attributes.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass

import java.util.concurrent.Executors

import mu.KotlinLogging

import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Component
class InstructionsFactory(
    private val typeFactory: JavaTypeFactory,
    private val methodContextFactory: MethodContextFactory
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * When true, a verification task is appended after all other tasks to check the built graph;
     * it is off by default.
     */
    var verify = false

    fun create(className: String, method: MethodNode): Instructions {
        val context = InstructionsBuilderContext()

        val attributes = TaskAttributes()
        attributes.set(context)

        // The metrics task gets a lambda so that the graph is looked up in the attributes only
        // when the lambda is called. At this point the attributes hold only the builder context.
        val builder = TaskManager.Builder()
            .executor(Executors.newSingleThreadExecutor())
            .attributes(attributes)
            .task(
                InstructionAnalyzerTask(
                    typeFactory,
                    methodContextFactory,
                    className,
                    method
                )
            )
            .task(InstructionGraphBuilderTask())
            .task(TagDisconnectedTask())
            .task(PruneSpuriousMergesTask())
            .task(ConnectLocalVariableMetadataTask())
            .task(DefUseAnalysisTask())
            .task(CaptureBasicGraphMetricsTask { attributes.require<MutableGraph<NodeEntity, EdgeEntity>>() })

        if (verify) {
            builder.task(InstructionGraphVerificationTask(className, method))
            log.debug { "Verification enabled" }
        }

        // Runs the whole pipeline; the graph is read only after this returns.
        builder.build().run()

        // Read back by its full generic type from the attributes the tasks shared.
        val graph: MutableGraph<NodeEntity, EdgeEntity> = attributes.require()

        return Instructions(graph)
    }

    /**
     * Both overloads pass the class's internal name to the main create.
     */
    fun create(klass: ClassNode, method: MethodNode) = create(klass.name, method)

    fun create(klass: SkeletonClass, method: MethodNode) = create(klass.name.internalName, method)
}
