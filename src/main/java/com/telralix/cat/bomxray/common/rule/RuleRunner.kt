/*
 * Runs one rule as a task and stores its result. The context's failure records the reason and,
 * because failFast is true, throws AbortNotification to end the rule early. The runner swallows
 * that notification, records any other throwable as an error, and then appends the result to the
 * shared RuleResults.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import mu.KotlinLogging

/**
 * {@link Task} which runs a single {@link Rule}.
 *
 * Responsible for setting up {@link RuleContext} and capturing the {@link RuleResult}.
 */
class RuleRunner(private val rule: Rule) : Task {
    private val name = rule.javaClass.simpleName

    private val failFast = true

    override fun run(context: TaskContext) {
        // RuleResults must already be stored in the attributes, and every runner appends to that
        // same instance.
        val summary = context.attributes.require<RuleResults>()

        val ruleResult = RuleResult(rule)
        val ruleContext = object: RuleContext {
            override val attributes = context.attributes
            override val result = ruleResult

            override fun failure(reason: String) {
                ruleResult.failures.add(reason)
                if (failFast) {
                    abort()
                }
            }

            override fun abort(): Nothing {
                log.debug { "Aborting: $name" }
                throw AbortNotification()
            }

            override fun failAndAbort(reason: String): Nothing {
                failure(reason)
                abort()
            }
        }

        try {
            log.debug { "Applying: $name" }
            rule.apply(ruleContext)
        }
        catch (n: AbortNotification) {
            log.debug { "Aborted: $name" }
        }
        catch (e: Throwable) {
            ruleResult.errors.add(e)
        }

        // Reached after a normal return, an abort or an error alike, so each run adds exactly one
        // result.
        summary.results.add(ruleResult)
    }

    override fun toString() = rule.javaClass.simpleName

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
