/*
 * Runs a fixed list of tasks one after another, each through a TaskRunner that is given this
 * manager so it can reach the shared executor, attributes and metrics. The whole sequence,
 * including the executor shutdown, is timed in the registry, and the registry is dumped to the log
 * when trace logging is on. The Builder requires an executor and at least one task, and it
 * supplies default attributes and metrics when none are given.
 */
package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.InstrumentedExecutorService
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Slf4jReporter
import com.codahale.metrics.jvm.FileDescriptorRatioGauge
import com.codahale.metrics.jvm.GarbageCollectorMetricSet
import com.codahale.metrics.jvm.MemoryUsageGaugeSet
import com.codahale.metrics.jvm.ThreadStatesGaugeSet
import com.telralix.cat.bomxray.common.metrics.MetricHelper
import com.telralix.cat.bomxray.common.metrics.timer

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import mu.KotlinLogging

class TaskManager private constructor(
  executor: ExecutorService,
  private val tasks: List<Task>,

  // Needed by runner and task, but not exposed to unaware public.
  internal val attributes: TaskAttributes,
  internal val metrics: MetricRegistry
) {
  /**
   * Wraps the given executor so that work submitted through this field is counted and timed under
   * a name derived from TaskManager.
   */
  internal val executor: ExecutorService = InstrumentedExecutorService(
    executor,
    metrics,
    MetricHelper.name(TaskManager::class, "executor")
  )

  fun run() {
    log.trace { "Running; ${this.tasks.size} tasks" }

    metrics.timer(TaskManager::class, "run").time {
      for (task in this.tasks) {
        log.trace { "Task: $task" }
        // call() is invoked synchronously, so the next task starts only after this one returns.
        TaskRunner(task, this@TaskManager).call()
      }

      // Shutdown sits inside the timed block, so the recorded run time includes waiting for
      // executor work; afterwards the executor accepts no new work.
      shutdown()
    }

    if (log.isTraceEnabled) {
      Slf4jReporter.forRegistry(metrics)
        .outputTo(log)
        .withLoggingLevel(Slf4jReporter.LoggingLevel.TRACE)
        .build()
        .report()
    }

    log.trace { "Done" }
  }

  private fun shutdown() {
    log.trace { "Shutdown" }

    executor.shutdown()
    // Returns false if work is still running after five minutes; that result is ignored and run()
    // carries on.
    @Suppress("MagicNumber")
    executor.awaitTermination(5, TimeUnit.MINUTES)
  }

  class Builder {
    private var executor: ExecutorService? = null
    private var attributes: TaskAttributes? = null
    private var metrics: MetricRegistry? = null
    private var tasks = mutableListOf<Task>()

    fun executor(executor: ExecutorService): Builder {
      this.executor = executor
      return this
    }

    fun attributes(attributes: TaskAttributes): Builder {
      this.attributes = attributes
      return this
    }

    fun metrics(metrics: MetricRegistry): Builder {
      this.metrics = metrics
      return this
    }

    fun tasks(tasks: List<Task>): Builder {
      this.tasks.addAll(tasks)
      return this
    }

    fun tasks(vararg tasks: Task): Builder {
      this.tasks.addAll(tasks)
      return this
    }

    fun task(task: Task): Builder {
      this.tasks.add(task)
      return this
    }

    fun build(): TaskManager {
      // An empty task list or a missing executor raises IllegalStateException here.
      check(this.tasks.isNotEmpty()) { "One or more tasks are required" }
      return TaskManager(
        executor = executor ?: error("Executor is required"),
        tasks = this.tasks.toList(),
        attributes = attributes ?: TaskAttributes(),
        metrics = metrics ?: createMetricRegistry()
      )
    }
  }

  companion object {
    private val log = KotlinLogging.logger {}

    private fun createMetricRegistry(): MetricRegistry = MetricRegistry().also {
      it.registerAll("jvm.memory", MemoryUsageGaugeSet())
      it.registerAll("jvm.gc", GarbageCollectorMetricSet())
      it.registerAll("jvm.threads", ThreadStatesGaugeSet())
      it.register("jvm.fd", FileDescriptorRatioGauge())
    }
  }
}
