/*
 * Holds the counters, a timer, histograms and one derived gauge that describe a built Java call
 * graph. It exposes them under hyphenated names as a Dropwizard MetricSet, so they can be
 * registered as a group. Each of the five invoke kinds (virtual, interface, static, dynamic,
 * special) has a count counter, a targets counter and a targeted histogram. The fanout gauge
 * recomputes its value from the virtual and interface figures on every read.
 */
package com.telralix.cat.bomxray.java.callflow

import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet
import com.codahale.metrics.Timer
import com.codahale.metrics.UniformReservoir

class JavaCallflowMetrics : MetricSet {
    val entry_points: Counter = Counter()

    val inspect_methods: Timer = Timer()

    val methods: Counter = Counter()

    val calls: Counter = Counter()

    val uncalled: Counter = Counter()

    val callers: Counter = Counter()

    val callees: Counter = Counter()

    val terminal: Counter = Counter()

    val virtuals: Counter = Counter()

    val virtuals_targets: Counter = Counter()

    /**
     * A uniform reservoir keeps only a random sample, so percentiles are approximate, but the
     * histogram's count still counts every update.
     */
    val virtuals_targeted = Histogram(UniformReservoir())

    val interfaces: Counter = Counter()

    val interfaces_targets: Counter = Counter()

    val interfaces_targeted = Histogram(UniformReservoir())

    val statics: Counter = Counter()

    val statics_targets: Counter = Counter()

    val statics_targeted = Histogram(UniformReservoir())

    val dynamics: Counter = Counter()

    val dynamics_targets: Counter = Counter()

    val dynamics_targeted = Histogram(UniformReservoir())

    val specials: Counter = Counter()

    val specials_targets: Counter = Counter()

    val specials_targeted = Histogram(UniformReservoir())

    /**
     * Fanout is the average number of targets per virtual or interface call site: the summed
     * targets counters divided by the histograms' update counts. For example, 30 virtual plus 10
     * interface targets over 15 plus 5 recorded sites gives 40 / 20 = 2.0. The method returns 0
     * when either sum is zero, so the division never runs on a zero divisor.
     */
    val fanout: Gauge<Float> = object : Gauge<Float> {
        override fun getValue(): Float {
            val fannableTargets = virtuals_targets.count + interfaces_targets.count
            val fannableCallsites = virtuals_targeted.count + interfaces_targeted.count
            if (fannableTargets <= 0 || fannableCallsites <= 0) return 0.0F
            return fannableTargets.toFloat() / fannableCallsites
        }
    }

    /**
     * Only metrics listed here are reported, so a new field must also be added to this map. The
     * targets counters appear under "-targets-size" keys, not under their field names.
     */
    override fun getMetrics(): Map<String, Metric> = mapOf(
        "entry-points" to entry_points,
        "inspect-methods" to inspect_methods,

        "methods" to methods,

        "calls" to calls,
        "uncalled" to uncalled,
        "callers" to callers,
        "callees" to callees,

        "terminal" to terminal,

        "virtuals" to virtuals,
        "virtuals-targets-size" to virtuals_targets,
        "virtuals-targeted" to virtuals_targeted,

        "interfaces" to interfaces,
        "interfaces-targets-size" to interfaces_targets,
        "interfaces-targeted" to interfaces_targeted,

        "statics" to statics,
        "statics-targets-size" to statics_targets,
        "statics-targeted" to statics_targeted,

        "dynamics" to dynamics,
        "dynamics-targets-size" to dynamics_targets,
        "dynamics-targeted" to dynamics_targeted,

        "specials" to specials,
        "specials-targets-size" to specials_targets,
        "specials-targeted" to specials_targeted,

        "fanout" to fanout
    )
}
