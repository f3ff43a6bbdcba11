/*
 * Runs UploadScheduler on a single-thread scheduled executor with a coordinator whose every
 * request throws ConnectException, counting requests in [creates] and logging each reported
 * DrainOutcome.
 */
package com.jalbelix.capture.core

import com.jalbelix.client.JalbeLixClient
import java.net.ConnectException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Test

class UploadSchedulerTest {
    private val store = QueueStore(createTempDirectory("sched").toFile())
    private val creates = AtomicInteger()
    /**
     * Written on the executor thread and read on the test thread, so both sides lock it.
     */
    private val outcomes = ArrayList<DrainOutcome>()
    private val executor = Executors.newSingleThreadScheduledExecutor()

    private fun scheduler(open: Boolean): UploadScheduler {
        val s = store.createSession("p1")
        store.sealedSegment(s.localSessionId, "p1", 1, 100)
        val offline = UploadCoordinator(store, clientProvider = {
            JalbeLixClient("http://h", "tok", { creates.incrementAndGet(); throw ConnectException() })
        }, profileProvider = { "p1" })
        return UploadScheduler(executor, offline, gate = { open }, backoffMs = listOf(10, 20),
            onOutcome = { synchronized(outcomes) { outcomes += it } })
    }

    /**
     * Waits up to 10 s for [passes] outcomes, then 200 ms more so any extra pass would show,
     * before shutting the executor down.
     */
    private fun settle(passes: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (synchronized(outcomes) { outcomes.size } < passes && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(200)
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
    }

    /**
     * Two backoff delays give the triggered pass plus two retries: three TRANSIENT outcomes and
     * three failed creates, with the session left NONE and marked offline.
     */
    @Test fun transientPassesBackOffThenWaitForTheNextTrigger() {
        scheduler(open = true).trigger()
        settle(3)
        assertEquals(List(3) { DrainOutcome.TRANSIENT }, outcomes)
        assertEquals(3, creates.get())
        assertEquals(SessionCreateState.NONE to "offline", store.sessions().single().let { it.createState to it.lastErrorCode })
    }

    @Test fun aClosedGateSkipsThePass() {
        scheduler(open = false).trigger()
        settle(0)
        assertEquals(emptyList<DrainOutcome>(), outcomes)
        assertEquals(0, creates.get())
    }
}
