package com.jalbelix.capture.core

import java.io.File

/**
 * Persists the capture intent as JSON; loading falls back to an empty
 * intent when nothing is stored.
 */
class IntentStore(private val file: File) {

    /**
     * The parent directory is created up front; if mkdirs fails, the result is ignored.
     */
    init {
        file.parentFile?.mkdirs()
    }

    /**
     * A null read yields a default CaptureIntent instead of failing.
     */
    fun load(): CaptureIntent = readOrNull(file, CaptureIntent.serializer()) ?: CaptureIntent()

    fun save(intent: CaptureIntent) {
        writeAtomic(file, CaptureIntent.serializer(), intent)
    }
}
