package com.telralix.cat.bomxray.common.function

import com.google.common.base.Stopwatch
import java.util.function.Supplier
import mu.KotlinLogging

/**
 * {@link Supplier} that memoizes it's result after the first request.
 */
class MemoizingSupplier<T : Any>(private val delegate: Supplier<T>) : Supplier<T> {
    @Volatile
    private var value: T? = null
    @Volatile
    private var initialized = false

    override fun get(): T {
        // Double-checked locking: the outer check skips the lock once initialized, the inner one
        // stops a second thread that waited on the lock from calling the delegate again.
        if (!initialized) synchronized(this) {
            if (!initialized) {
                val watch = Stopwatch.createStarted()

                val v = delegate.get()

                value = v
                // Set only after value is assigned, so the unlocked path finds value set unless a
                // clear came in between, when get runs again.
                initialized = true

                log.trace { "Memoized: $value; $watch" }

                return v
            }
        }

        return value ?: get()
    }

    fun clear() {
        synchronized(this) {
            log.trace { "Clearing: $value" }

            initialized = false
            value = null
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
