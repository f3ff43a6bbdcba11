/*
 * Creates one CaptureRuntime when the process starts and exposes it read-only.
 */
package com.jalbelix.capture

import android.app.Application

class JalbeLixCaptureApp : Application() {
    lateinit var runtime: CaptureRuntime
        private set

    override fun onCreate() {
        super.onCreate()
        runtime = CaptureRuntime(this)
    }
}
