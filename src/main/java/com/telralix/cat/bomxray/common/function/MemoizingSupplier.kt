package com.telralix.cat.bomxray.common.function

import com.google.common.base.Stopwatch
import java.util.function.Supplier
import mu.KotlinLogging

/**
 * {@link Supplier} that memoizes it's result after the first request.
 */
class MemoizingSupplier<T : Any>(private val delegate: Supplier<T>) : Supplier<T> {
    private var value: T? = null
    private var initialized = false

    override fun get(): T {
        // Double-checked locking: the outer check skips the lock once initialized, the inner one
        // stops a second thread that waited on the lock from calling the delegate again.
        if (!initialized) synchronized(this) {
            if (!initialized) {
                val watch = Stopwatch.createStarted()

                val v = delegate.get()

                value = v
                // Set only after value is assigned, so the unlocked path never reaches value!!
                // while value is still null.
                initialized = true

                log.trace { "Memoized: $value; $watch" }

                return v
            }
        }

        return value!!
    }

    fun clear() {
        synchronized(this) {
            log.trace { "Clearing: $value" }

            value = null
            initialized = false
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
