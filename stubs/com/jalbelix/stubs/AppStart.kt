// The start: runs the app in Robolectric, its host here. Robolectric creates JalbeLixCaptureApp
// and MainActivity from the manifest; the server stand-in runs beside it, and the console's origin
// is set to it. Prints the console's text and writes target/console.png. Run it with the command
// in README.md; the test suite does not run it.
package com.jalbelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import com.jalbelix.capture.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        Host.install()
        val token = System.getProperty("jalbelix.token", "dev-token")
        val server = JalbeLixServerStub(Integer.getInteger("jalbelix.port", 0), token).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.saveCredentials(activity, server.origin, token)
            println(Host.text(activity))
            val root = activity.window.decorView
            root.measure(MeasureSpec.makeMeasureSpec(822, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1782, MeasureSpec.EXACTLY))
            root.layout(0, 0, 822, 1782)
            val bitmap = Bitmap.createBitmap(822, 1782, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/console.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/console.png")
        } finally {
            server.stop()
        }
    }
}
