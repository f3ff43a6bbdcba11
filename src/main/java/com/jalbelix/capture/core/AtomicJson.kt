package com.jalbelix.capture.core

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * JSON used for every on-disk store: unknown keys are ignored, nulls are
 * omitted and defaults are written out.
 *
 * ## Crash-durable atomic write --- why together with [readOrNull]
 *
 * Write temp, sync it to stable storage, atomic-rename over the target.
 * Either the old file or a complete new one exists at every instant.
 */

@PublishedApi
internal val storeJson: Json = Json {
    // Lets files carrying extra keys still load instead of being discarded as corrupt.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal fun <T> writeAtomic(file: File, serializer: KSerializer<T>, value: T) {
    // The temp file sits beside the target so the rename stays on one filesystem, as ATOMIC_MOVE
    // requires; a leftover from a crash is overwritten next time.
    val tmp = File(file.parentFile, "${file.name}.tmp")
    FileOutputStream(tmp).use { out ->
        out.write(storeJson.encodeToString(serializer, value).toByteArray())
        // Durability BEFORE the rename: the inode must already hold the
        // new content when its directory join can become visible.
        out.fd.sync()
    }
    Files.move(
        tmp.toPath(), file.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
    )
}

/** Load a store, treating absent AND empty AND corrupt files as "fresh".
 *
 * Collapsing empty/corrupt to null lets the store start fresh and
 * self-heal on the next save() instead of failing on every access. */
internal fun <T> readOrNull(file: File, serializer: KSerializer<T>): T? =
    try {
        // A missing file gives null directly; empty or malformed text throws while decoding and is
        // caught below.
        if (file.isFile) storeJson.decodeFromString(serializer, file.readText(Charsets.UTF_8))
        else null
    } catch (e: Exception) {
        null
    }
