/*
 * Builds a call graph for a workspace from a set of entry methods, with the algorithm deciding how
 * resolved call targets are narrowed. CHA leaves the builder's invoke filter as it is, while RTA
 * and RTA_PLUS install a filter that narrows the targets. The factory's concurrencyLimit is copied
 * into the builder before build runs. The built result is wrapped in a Callflow together with the
 * algorithm and the entry points, and the elapsed time is logged.
 */
package com.telralix.cat.bomxray.java.callflow

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.callflow.Callflow
import com.telralix.cat.bomxray.callflow.CallflowAlgorithm
import com.telralix.cat.bomxray.callflow.CallflowFactory
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import mu.KotlinLogging
import org.springframework.stereotype.Component

@Component
class JavaCallflowFactory(
    @Inject private val classNameFactory: ClassNameFactory
) : CallflowFactory {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * This value is read on each create call and copied into that call's builder, so a change
     * affects only later builds; it defaults to 1.
     */
    var concurrencyLimit: Int = 1

    var timeout: Duration = 5.toDuration(DurationUnit.MINUTES)

    override fun create(algorithm: CallflowAlgorithm, workspace: Workspace, entryPoints: Set<SkeletonMethod>): Callflow {
        log.info { "Building $algorithm callflow with ${entryPoints.size} entry-points" }

        val watch = Stopwatch.createStarted()

        // The when is exhaustive over CallflowAlgorithm, so adding an algorithm fails compilation
        // until a branch is added here.
        val result = when (algorithm) {
            CallflowAlgorithm.CHA -> JavaCallGraphBuilder(workspace, entryPoints)
            CallflowAlgorithm.RTA -> JavaCallGraphBuilder(workspace, entryPoints).also {
                it.invokeMethodFilter = RtaInvokeMethodFilter(classNameFactory, workspace)
            }
            CallflowAlgorithm.RTA_PLUS -> JavaCallGraphBuilder(workspace, entryPoints).also {
                it.invokeMethodFilter = RtaPlusInvokeMethodFilter(classNameFactory, workspace)
            }
        }.apply {
            // The qualified this is needed because inside apply the plain name would refer to the
            // builder's own property.
            this.concurrencyLimit = this@JavaCallflowFactory.concurrencyLimit
        }.build()

        return Callflow(algorithm, entryPoints, result)
            .also {
                log.info { "Callflow built; $watch" }
            }
    }
}
