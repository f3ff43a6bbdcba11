package com.jalbelix.capture.core

/**
 * Rebuilds the format from the record's own fields, so frame sizes and durations match what was
 * recorded.
 */
fun QueueRecord.format() = PcmFormat(sampleRateHz, channels, bitsPerSample)
