// Stand-in for the microphone: a paced PCM source for Robolectric's AudioRecord. It delivers a
// 440 Hz tone with a little noise, no faster than real time, so MicRecorder's segments follow the wall clock.
// The harness (Host.install) installs it.
package com.jalbelix.stubs

import android.media.AudioRecord
import java.util.Random
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

class PacedMicSource(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
    private val bytesPerSecond = record.sampleRate * record.channelCount * 2
    private val startNanos = System.nanoTime()
    private var delivered = 0L
    private val noise = Random()

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = sizeInBytes - sizeInBytes % 2
        val dueNanos = startNanos + (delivered + n) * 1_000_000_000L / bytesPerSecond
        val waitMs = (dueNanos - System.nanoTime()) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
        for (i in 0 until n step 2) {
            val frame = (delivered + i) / 2 / record.channelCount
            val v = (sin(2 * PI * 440 * frame / record.sampleRate) * 8000).toInt() + noise.nextInt(200) - 100
            audioData[offsetInBytes + i] = v.toByte()
            audioData[offsetInBytes + i + 1] = (v shr 8).toByte()
        }
        delivered += n
        return n
    }

    companion object {
        fun install() = ShadowAudioRecord.setSourceProvider { PacedMicSource(it) }
    }
}
