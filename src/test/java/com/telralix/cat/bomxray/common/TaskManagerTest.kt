/*
 * Tests TaskManager with small helpers defined here. Step runs a lambda as a task, and the rules
 * Passes, FailsTwice and Throws report nothing, report two failures, or throw. Each test builds a
 * manager on a two-thread pool with its own attributes and metric registry. The tests cover
 * running order, waiting for sub-tasks, failure propagation, and how RulesTask records and
 * summarizes rule results.
 */
package com.telralix.cat.bomxray.common

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.common.rule.RuleResults
import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.task.TaskManager
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Step(private val body: (TaskContext) -> Unit) : Task {
  override fun run(context: TaskContext) = body(context)
}

class Passes : Rule {
  override fun apply(context: RuleContext) {}
}

class FailsTwice : Rule {
  override fun apply(context: RuleContext) {
    context.failure("first")
    context.failure("second")
  }
}

class Throws : Rule {
  override fun apply(context: RuleContext) = error("boom")
}

class TaskManagerTest {
  /**
   * Every call gets a fresh two-thread pool, so submitted sub-tasks can run alongside each other.
   */
  private fun manager(attributes: TaskAttributes, metrics: MetricRegistry, vararg tasks: Task) =
    TaskManager.Builder().executor(Executors.newFixedThreadPool(2)).attributes(attributes).metrics(metrics).tasks(*tasks).build()

  @Test
  fun `tasks run in order and each waits for its sub-tasks`() {
    val seen = Collections.synchronizedList(mutableListOf<String>())
    val parent = Step { context ->
      repeat(3) { i ->
        context.submit(Step {
          // The sleep makes sub-tasks finish late, so "after" sees three entries only if the
          // manager waits for all of them before the next task.
          Thread.sleep(30)
          seen.add("sub$i")
        })
      }
    }
    // Records the list size at the moment it starts.
    val after = Step { seen.add("after ${seen.size}") }
    val metrics = MetricRegistry()

    manager(TaskAttributes(), metrics, parent, after).run()

    assertEquals("after 3", seen.last())
    // Five runs are timed under one timer name shared by every Step: the parent, three sub-tasks
    // and after.
    assertEquals(5, metrics.timer(MetricRegistry.name(Step::class.java, "run")).count)
  }

  @Test
  fun `a failing sub-task fails the run`() {
    val parent = Step { context -> context.submit(Step { error("sub failed") }) }

    // The sub-task's error reaches the caller wrapped in an ExecutionException whose cause carries
    // its message.
    val e = assertThrows<ExecutionException> { manager(TaskAttributes(), MetricRegistry(), parent).run() }

    assertEquals("sub failed", e.cause?.message)
  }

  @Test
  fun `rules run as sub-tasks, fail fast and capture errors`() {
    val attributes = TaskAttributes()

    // With no summarizer the run completes, even though two of the rules do not pass.
    manager(attributes, MetricRegistry(), RulesTask(listOf(Passes(), FailsTwice(), Throws()), summarizer = null)).run()

    val results = attributes.require<RuleResults>().results.associateBy { it.rule.javaClass.simpleName }
    assertEquals(3, results.size)
    assertTrue(results.getValue("Passes").let { it.failures.isEmpty() && it.errors.isEmpty() })
    // Only "first" is recorded, so a rule's run ends at its first failure.
    assertEquals(listOf("first"), results.getValue("FailsTwice").failures)
    // The thrown exception is stored as the rule's error instead of ending the run.
    assertEquals("boom", results.getValue("Throws").errors.single().message)
  }

  @Test
  fun `the default summarizer raises when a rule did not pass`() {
    val e = assertThrows<IllegalStateException> {
      manager(TaskAttributes(), MetricRegistry(), RulesTask(listOf(Passes(), FailsTwice()))).run()
    }

    // The message counts the rules that did not pass out of all rules and names them.
    assertTrue(e.message!!.contains("1 of 2 rules did not pass: FailsTwice"), e.message)
  }
}
