/*
 * Analyzes one ASM MethodNode as a Task. Each run builds a new label manager, diagnostic helper
 * and interpreter around the InstructionsBuilderContext found in the task's attributes, then hands
 * the method to an InstructionAnalyzer. The interpreter is wrapped in a LoggingInterpreter at the
 * configured level, which defaults to TRACE.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory

import mu.KotlinLogging

import org.objectweb.asm.tree.MethodNode

class InstructionAnalyzerTask(
  private val typeFactory: JavaTypeFactory,
  private val methodContextFactory: MethodContextFactory,
  private val className: String,
  private val method: MethodNode,
  private val level: Level = Level.TRACE
) : Task {

  override fun run(context: TaskContext) {
    // The builder context must already be in the task attributes; the interpreter and the analyzer
    // both receive it.
    val builderContext = context.attributes.require(InstructionsBuilderContext::class)
    // A new label manager for each run; the diagnostic helper, interpreter and analyzer all
    // receive it.
    val labelManager = BoneLabelManager()
    val diagnosticHelper = DiagnosticHelper(labelManager)
    val interpreter = InstructionInterpreter(typeFactory, labelManager, builderContext)
    // The analyzer receives the logging wrapper, not the bare interpreter.
    val analyzer = InstructionAnalyzer(
      context.metrics,
      diagnosticHelper,
      methodContextFactory,
      typeFactory,
      labelManager,
      builderContext,
      LoggingInterpreter(diagnosticHelper, interpreter, level)
    )
    // Logged before analysis, so this method's name appears in the log before any output from
    // analyze.
    log.trace { "Analyzing: $className.${method.name}${method.desc}" }
    analyzer.analyze(className, method)
  }

  companion object {
    private val log = KotlinLogging.logger { }
  }
}
