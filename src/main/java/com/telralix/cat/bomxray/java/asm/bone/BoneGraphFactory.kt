/*
 * Builds a graph of one bytecode method by wiring per-call helpers and handing them to a chain of
 * tasks. Each create call gets fresh label, constant and expression helpers from the providers,
 * initializes the label and variable managers from one method context, then registers the
 * transform, graph-building, loop-identification and metrics tasks on a TaskManager that shares
 * one TaskAttributes object. The graph is read back from those attributes after the run and
 * wrapped in Bones. The two other overloads only reduce their class argument to a name.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.Bones
import com.telralix.cat.bomxray.bone.variable.naming.HungarianVariableNameStrategy
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver

import java.util.concurrent.Executors

import javax.inject.Provider

import mu.KotlinLogging

import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Component
class BoneGraphFactory(
    private val typesProvider: Provider<JavaTypes>,
    private val typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val classNameFactory: ClassNameFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val memberHandleFactory: MemberHandleFactory,
    private val methodContextFactory: MethodContextFactory,
    private val labelManagerProvider: Provider<BoneLabelManager>,
    private val constantManagerProvider: Provider<BoneConstantManager>,
    private val expressionFactoryProvider: Provider<BoneExpressionFactory>,
) {
    /**
     * Copied into each new variable manager inside create, so reassigning it affects only later
     * calls; prefixes are turned off by default.
     */
    var variableNameStrategy: HungarianVariableNameStrategy = HungarianVariableNameStrategy.Builder().apply {
        includePrefix = false
    }.build()

    /**
     * Read on every create call; when true, a verification task is registered after the metrics
     * task.
     */
    var verify: Boolean = false

    fun create(className: String, method: MethodNode, instructions: Instructions): Bones {
        // This one instance is shared by the diagnostic helper, the statement factory and the
        // method-context init, so labels resolve the same way everywhere in one call.
        val labelManager = labelManagerProvider.get()
        val diagnosticHelper = DiagnosticHelper(labelResolver = labelManager)

        log.trace { "Create: $className ${diagnosticHelper.describe(method)}" }

        val variableManager = BoneVariableManager(diagnosticHelper)
            .also {
                it.variableNameStrategy = variableNameStrategy
            }
        val constantManager = constantManagerProvider.get()
        val expressionFactory = expressionFactoryProvider.get()
        val statementFactory = BoneStatementFactory(labelManager, expressionFactory)

        val methodContext = methodContextFactory.create(className, method)
        // Both managers are initialized from the same method context before any task is built.
        labelManager.init(methodContext)
        variableManager.init(methodContext)

        val invokeDynamicHandler = InvokeDynamicHandler(
            typeFactory,
            classNameFactory,
            expressionFactory,
            constantManager,
            methodNameFactory,
            methodDescriptorFactory,
            memberHandleFactory,
        )

        val builderContext = BonesBuilderContext(
            instructions = instructions
        )

        // The builder context holding the instructions goes in up front; later readers of this
        // same object, including the metrics lambda below, find the graph here.
        val attributes = TaskAttributes()
            .also { it.set(builderContext) }

        // Each call builds its own single-thread executor and task list, so no task state carries
        // over between methods.
        val taskManager = TaskManager.Builder()
            .executor(Executors.newSingleThreadExecutor())
            .attributes(attributes)
            .task(
                InstructionsTransformTask(
                    diagnosticHelper = diagnosticHelper,
                    typeFactory = typeFactory,
                    typeCompatibilityResolver = typeCompatibilityResolver,
                    variableManager = variableManager,
                    constantManager = constantManager,
                    memberHandleFactory = memberHandleFactory,
                    expressionFactory = expressionFactory,
                    statementFactory = statementFactory,
                    invokeDynamicHandler = invokeDynamicHandler,
                )
            )
            .task(BoneGraphBuilderTask(typesProvider = typesProvider))
            .task(IdentifyLoopsTask())
            .task(CaptureBasicGraphMetricsTask { attributes.require<MutableGraph<NodeEntity, EdgeEntity>>() })

        if (verify) {
            taskManager.task(BoneGraphVerificationTask(className, method))
            log.trace { "Verification enabled" }
        }

        taskManager.build().run()

        // Reads the graph left in the shared attributes once the task manager has run.
        val graph: MutableGraph<NodeEntity, EdgeEntity> = attributes.require()

        return Bones(graph)
    }

    /**
     * Passes the class's own name field through unchanged.
     */
    fun create(klass: ClassNode, method: MethodNode, instructions: Instructions): Bones {
        return create(klass.name, method, instructions)
    }

    /**
     * Uses the internal-name form of the skeleton class name.
     */
    fun create(klass: SkeletonClass, method: MethodNode, instructions: Instructions): Bones {
        return create(klass.name.internalName, method, instructions)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
