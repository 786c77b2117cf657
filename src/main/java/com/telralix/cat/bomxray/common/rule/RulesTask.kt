package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import mu.KotlinLogging

/**
 * {@link Task} which applies many rules.
 *
 * @property contextulizer Sets up {@link TaskContext} or {@code null}.
 * @property summarizer Reports {@link RuleResult}s or {@code null}.
 */
open class RulesTask(private val rules: List<Rule>,
                     private val contextulizer: ((TaskContext) -> Unit)? = null,
                     private val summarizer: RuleResultSummarizer? = BasicRuleResultSummarizer()) : Task
{
    override fun run(context: TaskContext) {
        log.debug { "Applying ${rules.size} rules" }

        contextulizer?.invoke(context)

        val results = RuleResults()
        // Must be set before runners are submitted, since each RuleRunner requires RuleResults.
        context.attributes.set(results)

        rules.forEach {
            val runner = RuleRunner(it)
            context.submit(runner)
        }

        // Summarize only after every submitted runner has added its result.
        context.join()

        summarizer?.summarize(results)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
