package com.telralix.cat.bomxray.common.rule

/**
 * Thrown by {@link RuleContext#abort} to stop a rule; caught by {@link RuleRunner}, never an error.
 */
class AbortNotification : RuntimeException("Rule aborted", null, false, false)
