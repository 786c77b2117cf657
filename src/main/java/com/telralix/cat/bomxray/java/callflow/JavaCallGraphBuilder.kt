/*
 * Builds a call-flow graph of method signatures for a workspace, starting from a non-empty set of
 * entry-point methods. build() seeds an unbounded queue with the entry points and runs an
 * inspection loop under a timeout, with an optional semaphore to bound concurrency. The inspection
 * closure and a separately launched mutator job share a rendezvous channel of edges. Once the loop
 * finishes, build() closes both channels, waits for the mutator and records count and degree
 * metrics on the graph. targetsOf picks callees by invoke kind: virtual and interface calls search
 * all assignable classes, while static and special calls search the owner and its supertypes.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.common.metrics.inc
import com.google.common.collect.Iterables
import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.callflow.prototype
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodFinder
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

/**
 * Utility to help with construction of Java call-flow graphs with optional support for concurrent
 * collection.
 *
 * Uses a graph "prototype" to construct nodes `MethodSignature` and edge `EndpointPair<MethodSignature>`.
 */
class JavaCallGraphBuilder
/**
 * A caller-supplied graph is mutated in place and is the same object build() returns; by default
 * it is a fresh prototype() graph.
 */
constructor(
    private val workspace: Workspace,
    internal val entryPoints: Set<SkeletonMethod>,
    internal val graph: MutableGraph<MethodSignature, EndpointPair<MethodSignature>> = prototype()) {

    /**
     * Limit the number of concurrent coroutines computing graph steps;
     * less than one means no limit.
     */
    var concurrencyLimit: Int = -1

    /**
     * Upper-limit on the time duration for inspecting methods for call-edges; defaults to "forever".
     */
    var timeout: Duration = Duration.INFINITE

    /**
     * Optional filter to apply to callees of an invoke expression.
     */
    var invokeMethodFilter: ((SkeletonMethod, MethodInvoke, Set<SkeletonMethod>) -> Set<SkeletonMethod>)? = null

    // Caches one MethodSignature per SkeletonMethod so repeated lookups give the same instance;
    // the concurrent map lets several coroutines share it.
    private val methodSignatures =
        ConcurrentHashMap<SkeletonMethod, MethodSignature>()

    /**
     * Retrieve (computing, as needed) a [MethodSignature] for a [SkeletonMethod].
     */
    internal fun signatureOf(method: SkeletonMethod): MethodSignature = methodSignatures.getOrPut(method) {
        // On a ConcurrentMap, getOrPut uses putIfAbsent, so two racing callers may both build a
        // signature but both get the stored one; qualifiers are always empty, and the MethodName
        // cast throws if the name is not one.
        MethodSignature(
            owner = method.declaringClass.name,
            name = method.name as MethodName,
            descriptor = method.descriptor,
            qualifiers = Qualifiers.empty(),
        )
    }

    /**
     * Construct the call-flow graph comprised of edges between [MethodSignature]s.
     *
     * @throws IllegalStateException if no entry-points were provided
     * @throws TimeoutCancellationException if method inspection and graph construction exceeds the [timeout] limit
     */
    fun build(): Graph<MethodSignature, EndpointPair<MethodSignature>> = runBlocking {
        // Runs inside runBlocking, so an empty entry-point set fails with IllegalStateException
        // before any channel or job is created.
        check(entryPoints.isNotEmpty()) { "At least one entry-point required" }

        val metrics = JavaCallflowMetrics()
        // Stores the metrics on the graph keyed by their class, so holders of the returned graph
        // can read them back.
        GraphAttributes.of(graph).set(JavaCallflowMetrics::class, metrics)

        // Unlimited capacity means enqueueing a method never suspends the inspecting coroutine.
        val queue = Channel<SkeletonMethod>(Channel.UNLIMITED)

        val seen = ConcurrentHashMap<SkeletonMethod, Any>()

        val enqueueMethod = JavaCallGraphBuilderBuildEnqueueClosure1x1(seen, queue)

        // Capacity 0 makes this a rendezvous channel: each send of an edge suspends until the
        // mutator job receives it.
        val calls = Channel<EndpointPair<MethodSignature>>(0)

        val callsCount = atomic(0)

        val graphMutatorJob = launch(
            Dispatchers.Default,
            block = JavaCallGraphBuilderBuildGraphMutatorClosure1x1(calls, this@JavaCallGraphBuilder, callsCount),
        )

        val inspect = JavaCallGraphBuilderBuildInspectMethodClosure1x1(
            metrics,
            this@JavaCallGraphBuilder,
            calls,
            enqueueMethod,
        )

        // A limit of 4 yields Semaphore(4); 0 or the default -1 yields null, meaning unbounded.
        val concurrencyThreshold = if (concurrencyLimit > 0) { Semaphore(concurrencyLimit) } else { null }

        val inflightJobs = mutableListOf<Job>()

        val methodCount = atomic(0)

        val running = AtomicReference<Boolean?>(true)

        for (method in entryPoints) {
            enqueueMethod(method)
        }

        log.info { "Inspecting methods" }

        // With Duration.INFINITE there is no limit; on timeout the TimeoutCancellationException
        // propagates out of build, past the closing, joining and metric steps below.
        withTimeout(
            timeout,
            JavaCallGraphBuilderBuildClosure1x4(
                running,
                methodCount,
                inflightJobs,
                queue,
                concurrencyThreshold,
                inspect,
                callsCount,
            ),
        )

        // Closing both channels only after the loop returns tells receivers no more methods or
        // edges will arrive.
        queue.close()
        calls.close()

        // Waiting for the mutator ensures every edge is in the graph before counts and degrees are
        // read.
        graphMutatorJob.join()

        // update graph summary metrics
        metrics.entry_points.inc(entryPoints.size)
        metrics.methods.inc(graph.nodeCount)
        metrics.calls.inc(graph.edgeCount)

        // update degree metrics
        for (node in graph.nodes()) {
            // Each node falls into exactly one of uncalled or callees, and exactly one of callers
            // or terminal; for example, in 0 and out 2 counts as uncalled and caller.
            val id = graph.inDegree(node)
            val od = graph.outDegree(node)

            if (id == 0) { metrics.uncalled.inc() }
            if (od != 0) { metrics.callers.inc() }
            if (id != 0) { metrics.callees.inc() }
            if (od == 0) { metrics.terminal.inc() }
        }

        // The closure defers building the message until debug logging is enabled.
        log.debug(JavaCallGraphBuilderBuildClosure1x6(this@JavaCallGraphBuilder))

        graph
    }

    companion object {
        internal val log = KotlinLogging.logger { }

        /**
         * Wraps the nullable single result of a closest-implementation search as a zero- or
         * one-element set.
         */
        private fun singletonOrEmpty(
            method: SkeletonMethod?,
        ): Set<SkeletonMethod> = if (method != null) {
            setOf(method)
        }
        else {
            emptySet()
        }
    }

    /**
     * Compute the (optionally) resolved callee methods of a method invocation.
     */
    internal fun targetsOf(invoke: MethodInvoke): Set<SkeletonMethod> {
        log.trace(JavaCallGraphBuilderTargetsOfClosure(invoke))

        // Any other invoke kind is logged as a warning and resolves to no callees.
        val targets = when (invoke.kind) {
            InvokeKinds.VIRTUAL_KIND, InvokeKinds.INTERFACE_KIND -> {
                compatibleTargetsOf(invoke.signature)
            }
            InvokeKinds.STATIC_KIND -> {
                staticTargetsOf(invoke.signature)
            }
            InvokeKinds.SPECIAL_KIND -> {
                specialTargetsOf(invoke.signature)
            }
            else -> {
                log.warn(JavaCallGraphBuilderTargetsOfClosure2(invoke))

                emptySet()
            }
        }

        // The guard avoids iterating every target when trace logging is off.
        if (log.isTraceEnabled) {
            log.trace(JavaCallGraphBuilderTargetsOfClosure3(targets))
            for (target in targets) {
                log.trace(JavaCallGraphBuilderTargetsOfClosure4(target))
            }
        }

        return targets
    }

    private fun compatibleTargetsOf(
        signature: MethodSignature,
    ): Set<SkeletonMethod> {

        log.trace(JavaCallGraphBuilderCompatibleTargetsOfClosure(signature))
        val targets = mutableSetOf<SkeletonMethod>()

        // Each assignable class adds at most one concrete method matching the name and descriptor;
        // classes with no match add nothing, and the set drops duplicates.
        for (klass in workspace.assignableTo(signature.owner)) {
            val workspaceEntry = workspace.entry(klass.name)
            MethodFinder.find(
                workspaceEntry.klass.methods,
                signature.name to signature.descriptor,
                MethodFinder.CONCRETE.and(MethodFinder.NAME_DESCRIPTOR),
            )?.let { targets.add(it) }
        }

        return targets
    }

    private fun specialTargetsOf(
        signature: MethodSignature,
    ): Set<SkeletonMethod> {
        val workspaceEntry = workspace.entry(signature.owner)

        // Candidates list the owner class ahead of all its supertypes, and only concrete methods
        // with a matching name and descriptor qualify.
        val single = MethodFinder.closestImplementationOf(
            signature,
            MethodFinder.CONCRETE.and(MethodFinder.NAME_DESCRIPTOR),
            Iterables.concat(setOf(workspaceEntry.klass), workspaceEntry.allSupers),
        )

        return singletonOrEmpty(single)
    }

    private fun staticTargetsOf(
        signature: MethodSignature,
    ): Set<SkeletonMethod> {
        val workspaceEntry = workspace.entry(signature.owner)

        // Same search as specialTargetsOf, except the filter also requires the method to be
        // static.
        val single = MethodFinder.closestImplementationOf(
            signature,
            MethodFinder.STATIC.and(MethodFinder.CONCRETE).and(MethodFinder.NAME_DESCRIPTOR),
            Iterables.concat(setOf(workspaceEntry.klass), workspaceEntry.allSupers),
        )

        return singletonOrEmpty(single)
    }
}
