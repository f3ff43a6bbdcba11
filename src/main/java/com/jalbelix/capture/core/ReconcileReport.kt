/*
 * Counts of repairs made by one QueueStore.reconcile pass.
 */
package com.jalbelix.capture.core

data class ReconcileReport(val recovered: Int, val quarantined: Int, val orphans: Int, val missing: Int)
