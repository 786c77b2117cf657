package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.concurrent.atomic.AtomicReference
import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Etwas kompliziert, aber im Grunde überwacht diese Loop die Warteschlange, um abzustimmen, wenn die Analyse abgeschlossen ist.
 *
 * Wie wird man wissen?
 *
 * Wenn die Warteschlange und die Liste von inflightJobs beide leer sind, ist die Analyse abgeschlossen
 */
internal class JavaCallGraphBuilderBuildClosure1x4(
    private val running: AtomicReference<Boolean?>,
    private val methodCount: AtomicInt,
    private val inflightJobs: MutableList<Job>,
    private val queue: Channel<SkeletonMethod>,
    private val concurrencyThreshold: Semaphore?,
    private val inspectMethod: suspend (SkeletonMethod) -> Unit,
    private val callsCount: AtomicInt
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs until the queue and inflightJobs are both empty, then sets running to false. Stops
     * early if another holder of running sets it to anything but true.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        analysis@ while (running.get() == true) {
            // The 500 ms timeout is the only point where completion is checked. While methods keep
            // arriving, finished jobs are not pruned.
            val caller = withTimeoutOrNull(500) {
                queue.receive()
            }

            // Null means nothing arrived within the timeout, not that the queue is closed.
            if (caller == null) {
                JavaCallGraphBuilder.log.trace { "Waiting for analysis to finish; inflight-jobs: ${inflightJobs.size}" }

                // Clean up inflightJobs removing completed jobs
                inflightJobs.removeAll { it.isCompleted }

                // Wenn inflightJobs UND die Warteschlange leer ist, ist die Analyse abgeschlossen
                if (inflightJobs.isEmpty() && queue.isEmpty) {
                    JavaCallGraphBuilder.log.info { "Inspected ${methodCount.value} methods; ${callsCount.value} calls" }
                    // Setting running to false tells other holders of the flag that analysis is
                    // over, not just this loop.
                    running.set(false)

                    break@analysis
                } else {
                    // Gives running jobs a chance to enqueue callees before the next poll.
                    yield()
                }

                continue@analysis
            }

            // Phantom methods should never be queued, since the enqueue closure drops them.
            check(!caller.isPhantom) { "Detected phantom caller" }

            methodCount.incrementAndGet()

            // A null semaphore means unbounded concurrency. Otherwise each inspection holds one
            // permit for its whole run.
            inflightJobs.add(scope.launch(Dispatchers.Default) {
                if (concurrencyThreshold != null) {
                    concurrencyThreshold.withPermit {
                        inspectMethod(caller)
                    }
                } else {
                    inspectMethod(caller)
                }
            })

            JavaCallGraphBuilder.log.trace { "Added job; inflight-jobs: ${inflightJobs.size}" }
        }
    }
}
