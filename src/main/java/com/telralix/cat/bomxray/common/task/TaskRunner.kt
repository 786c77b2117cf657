/*
 * Runs one Task and waits for every subtask it submits, so a task counts as done only after its
 * whole subtree is done. call times the run and hands the task a context whose submit and join
 * lead back to this runner. Each submitted task gets its own runner on the manager's executor,
 * with this runner as parent. A child reports back when it finishes, which updates the counters
 * and wakes join. The active list and the condition are shared under one lock.
 */
package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.common.metrics.timer
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.atomicfu.atomic
import mu.KotlinLogging

class TaskRunner(
    internal val task: Task,
    private val manager: TaskManager,
    private val parent: TaskRunner? = null
) : Callable<Task> {
    private var started: Instant? = null
    private var stopped: Instant? = null

    private val active = mutableListOf<Future<*>>()

    private val total = atomic(0)
    private val pending = atomic(0)
    private val running = atomic(0)
    private val completed = atomic(0)

    /**
     * True while some submitted child has not yet reported completion; for example, total=3 and
     * completed=2 keeps join waiting.
     */
    private val working: Boolean get() = total.value != completed.value

    private val lock = ReentrantLock()
    private val subtaskCompleted = lock.newCondition()

    override fun call(): Task {
        log.trace { "Running" }

        manager.metrics.timer(TaskRunner::class, "call").time {
            started = Instant.now()

            parent?.subtaskRunning(this)

            manager.metrics.timer(task::class, "run").time {
                task.run(
                    object : TaskContext {
                        override val attributes: TaskAttributes = manager.attributes
                        override val metrics: MetricRegistry = manager.metrics

                        override fun submit(task: Task) {
                            this@TaskRunner.submit(task)
                        }

                        override fun join() {
                            this@TaskRunner.join()
                        }
                    }
                )

                // Implicitly wait for all tasks to complete at the end of the parent task.
                join()
            }

            // The parent is told only after this runner's own join, so the parent's completed
            // count grows only when this child's subtree has finished.
            parent?.subtaskCompleted(this)

            stopped = Instant.now()

            log.trace { "Stopped" }
        }

        return task
    }

    internal fun submit(task: Task) {
        log.trace { "Submit: $task" }

        val runner = TaskRunner(task, manager, this)

        val future = manager.executor.submit(runner)

        // The future is recorded under the lock, so join never iterates active while it is being
        // changed.
        lock.withLock {
            active.add(future)
            total += 1
            pending += 1
        }
    }

    private fun subtaskRunning(child: TaskRunner) {
        log.trace { "Subtask running: $child" }
    }

    private fun subtaskCompleted(child: TaskRunner) {
        log.trace { "Subtask completed: $child" }

        lock.withLock {
            running -= 1
            completed += 1
            // signal wakes one thread waiting in join.
            subtaskCompleted.signal()
        }
    }

    /**
     * Repeats until every child future is done and removed; future.get rethrows a child's failure
     * as an ExecutionException, which ends the join.
     */
    internal fun join() {
        lock.withLock {
            while (active.isNotEmpty()) {
                log.trace { "Waiting for ${active.size} tasks; total=$total, pending=$pending, running=$running, completed=$completed" }

                val iter = active.iterator()
                while (iter.hasNext()) {
                    val future = iter.next()
                    if (future.isDone) {
                        val task = future.get()
                        log.trace { "Finished: $task" }
                        iter.remove()
                    }
                }

                if (working) {
                    // The bounded wait makes join rescan every two seconds even without a signal.
                    if (!subtaskCompleted.await(2, TimeUnit.SECONDS)) {
                        log.trace { "Timed out waiting for signal" }
                    }
                }
            }
        }
    }

    override fun toString(): String = ToStringBuilder.create(this)
        .add("task", task)
        .build()

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
