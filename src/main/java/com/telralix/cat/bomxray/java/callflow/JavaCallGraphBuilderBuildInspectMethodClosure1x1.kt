/*
 * Inspects one caller method while the call graph is built: it marks the caller's signature as an
 * entry point when needed, then, for a JavaMethod, walks each invoke it makes, counts it by kind,
 * resolves its targets through the builder and any invoke filter, and for each target sends a
 * caller-to-callee edge on the calls channel and hands the target to enqueue. The whole pass runs
 * inside the inspect_methods timer, and the stopwatch feeds the closing debug line.
 */
package com.telralix.cat.bomxray.java.callflow

import com.google.common.base.Stopwatch
import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.callflow.CallGraphTags
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import kotlinx.coroutines.channels.Channel

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1(
    private val metrics: JavaCallflowMetrics,
    private val builder: JavaCallGraphBuilder,
    private val calls: Channel<EndpointPair<MethodSignature>>,
    private val enqueue: suspend (SkeletonMethod) -> Unit
) : suspend (SkeletonMethod) -> Unit
{
    /**
     * Inspect a caller method, and queue the callees.
     *
     * @param caller The method we are inspecting.
     */
    override suspend fun invoke(caller: SkeletonMethod)
    {
        JavaCallGraphBuilder.log.trace(JavaCallGraphBuilderBuildInspectMethodClosure1x1x1(caller))

        // use closes the timer context on exit, so the time is recorded even when the body throws.
        metrics.inspect_methods.time().use {
            val stopwatch = Stopwatch.createStarted()

            val c = builder.signatureOf(caller)

            if (caller in builder.entryPoints)
                c.tag(CallGraphTags.ENTRY_POINT)

            // Only a JavaMethod exposes invokedMethods; any other SkeletonMethod gets its
            // signature and entry tag but adds no edges.
            if (caller is JavaMethod) {
                for (i in caller.invokedMethods) {
                    JavaCallGraphBuilder.log.trace(JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x1(i))

                    // An invoke kind outside these five is not counted here.
                    when (i.kind) {
                        InvokeKinds.VIRTUAL_KIND -> metrics.virtuals.inc()
                        InvokeKinds.INTERFACE_KIND -> metrics.interfaces.inc()
                        InvokeKinds.STATIC_KIND -> metrics.statics.inc()
                        InvokeKinds.DYNAMIC_KIND -> metrics.dynamics.inc()
                        InvokeKinds.SPECIAL_KIND -> metrics.specials.inc()
                    }

                    // When set, the filter receives the caller, the invoke and the unfiltered
                    // targets, and may return a narrowed set.
                    val targets1 = builder.invokeMethodFilter?.invoke(caller, i, builder.targetsOf(i))

                    // A missing filter or a null result falls back to the full targetsOf set.
                    val targets2 = targets1 ?: builder.targetsOf(i)

                    if (targets2.isNotEmpty()) {
                        JavaCallGraphBuilder.log.trace(JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x3(targets2, i))

                        val targetSize = when (i.kind) {
                            InvokeKinds.VIRTUAL_KIND -> metrics.virtuals_targets
                            InvokeKinds.INTERFACE_KIND -> metrics.interfaces_targets
                            InvokeKinds.STATIC_KIND -> metrics.statics_targets
                            InvokeKinds.DYNAMIC_KIND -> metrics.dynamics_targets
                            InvokeKinds.SPECIAL_KIND -> metrics.specials_targets
                            else -> error("invalid invoke-kind")
                        }

                        // For example, a virtual invoke with three targets adds 3 to
                        // virtuals_targets, and update below records 3 for this single invoke.
                        targetSize.inc(targets2.size.toLong())

                        val h = when (i.kind) {
                            InvokeKinds.VIRTUAL_KIND -> metrics.virtuals_targeted
                            InvokeKinds.INTERFACE_KIND -> metrics.interfaces_targeted
                            InvokeKinds.STATIC_KIND -> metrics.statics_targeted
                            InvokeKinds.DYNAMIC_KIND -> metrics.dynamics_targeted
                            InvokeKinds.SPECIAL_KIND -> metrics.specials_targeted
                            else -> error("invalid invoke-kind")
                        }

                        h.update(targets2.size)

                        for (t in targets2) {
                            val s = builder.signatureOf(t)

                            // Callees are tagged as well, so an entry point reached only as a
                            // target is still marked.
                            if (t in builder.entryPoints)
                                s.tag(CallGraphTags.ENTRY_POINT)

                            // send suspends while the channel cannot take the edge, which holds
                            // inspection back to the pace of its reader.
                            calls.send(EndpointPair.ordered(c, s))

                            // Each target is handed on so that it can later be inspected as a
                            // caller itself.
                            enqueue(t)
                        }
                    } else {
                        JavaCallGraphBuilder.log.trace(JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x2(i))
                    }
                }
            }

            JavaCallGraphBuilder.log.debug(JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x4(caller, stopwatch))
        }
    }
}
