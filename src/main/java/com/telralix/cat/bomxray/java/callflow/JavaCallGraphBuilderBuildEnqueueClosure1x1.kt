package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel

/**
 * Fügen Sie die angegebene Methode in die Warteschlange ein, wenn sie noch nicht analysiert wurde
 */
internal class JavaCallGraphBuilderBuildEnqueueClosure1x1(
    private val seen: ConcurrentHashMap<SkeletonMethod, Any>,
    private val queue: Channel<SkeletonMethod>
) : suspend (SkeletonMethod) -> Unit {
    override suspend fun invoke(method: SkeletonMethod) {
        // Phantom methods are never marked seen or queued.
        if (method.isPhantom) return

        // Wenn es bereits gesehen wurde, ignorieren
        if (seen.putIfAbsent(method, Any::class) != null) return

        // Suspends if the channel is full, which applies back-pressure to the inspecting job.
        queue.send(method)
        JavaCallGraphBuilder.log.trace { "Queued method: $method" }
    }
}
