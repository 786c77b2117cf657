/*
 * Enumerates the supported call-flow algorithms and parses them case-insensitively.
 */
package com.telralix.cat.bomxray.callflow

import java.util.Locale

/**
 * Supported {@link Callflow} algorithms.
 */
enum class CallflowAlgorithm {
    CHA, RTA, RTA_PLUS;

    companion object {
        @JvmStatic
        fun parse(value : String) : CallflowAlgorithm {
            // " rta_plus " becomes RTA_PLUS; an unknown name makes valueOf throw.
            return valueOf(value.trim().uppercase(Locale.ENGLISH))
        }
    }
}
