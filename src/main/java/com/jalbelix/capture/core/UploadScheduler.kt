package com.jalbelix.capture.core

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Event/timer-driven uploader driver. Every pass calls [UploadCoordinator.drainOnce]; triggers
 * serialize on one executor, so a trigger arriving while a drain runs leads to another pass.
 * Passes are gated via [gate]; TRANSIENT outcomes schedule a short capped backoff. Every outcome
 * is reported via [onOutcome].
 */
class UploadScheduler(
    private val executor: ScheduledExecutorService,
    private val coordinator: UploadCoordinator,
    private val gate: () -> Boolean,
    private val backoffMs: List<Long> = listOf(5_000L, 30_000L, 120_000L),
    private val onOutcome: (DrainOutcome) -> Unit = {}
) {
    // Both fields are touched only inside tasks run on executor.
    private var retryIndex = 0
    private var pendingRetry: ScheduledFuture<*>? = null

    /** Serialized via [executor]; cancels any pending retry and restarts the backoff. */
    fun trigger() {
        executor.execute {
            // False: a pass already running is not interrupted.
            pendingRetry?.cancel(false)
            pendingRetry = null
            retryIndex = 0
            runPass()
        }
    }

    private fun runPass() {
        // No retry is scheduled here; the next trigger restarts passes.
        if (!gate()) return // gate closed: skip this pass
        val outcome = try {
            coordinator.drainOnce()
        } catch (e: Exception) {
            DrainOutcome.TRANSIENT // any failure: back off and retry
        }
        onOutcome(outcome)
        // Default backoff retries after 5s, 30s, then 120s; after that only a trigger starts
        // another pass.
        if (outcome == DrainOutcome.TRANSIENT && retryIndex < backoffMs.size) {
            val delay = backoffMs[retryIndex++]
            pendingRetry = executor.schedule({ runPass() }, delay, TimeUnit.MILLISECONDS)
        }
    }
}
