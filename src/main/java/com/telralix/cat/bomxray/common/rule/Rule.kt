package com.telralix.cat.bomxray.common.rule

/**
 * A check applied by a {@link RuleRunner}; it reports through the given {@link RuleContext}.
 */
interface Rule {
  /**
   * Reports through the context; context.abort() ends the rule early.
   */
  fun apply(context: RuleContext)
}
