/*
 * Launches MainActivity under Robolectric against StubBackend and saves a PNG of the first screen
 * drawn. GraphicsMode NATIVE makes drawing produce real pixels, so the decor view can be painted
 * into a bitmap.
 */
package com.fenvovel.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvovel.stub.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start (README: `mvn -B test -Pstart`): the stand-in backend, then MainActivity under
 * Robolectric, and a screenshot of its first screen in target/screenshots/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Stand-in backend: " + StubBackend.ensureStarted())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // lets the stored login check finish and LoginScreen draw
            repeat(20) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screenshots/start.png").absoluteFile
                // Creates target/screenshots when it is missing; the quality of 100 has no effect
                // on lossless PNG output.
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot of the first screen: $file")
            }
        }
    }
}
