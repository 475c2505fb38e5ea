/*
 * Runs the app inside Robolectric and reports its first screen as text and, where native graphics
 * work, as an image. The class-level setup runs once, before the test builds any activity, and
 * publishes the two backend replacements' URLs as system properties. The test then builds and sets
 * up the chosen activity and lets the main looper run for a while. It then walks the window's view
 * tree depth-first to print its texts, and finally draws the tree into a bitmap.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.push.PushBackend
import backend.theme.ThemeBackend
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the backend replacements, then the application with its
 * launcher activity, or the one named by -Dactivity, prints what the screen shows and saves a
 * screenshot to target/screenshot.png. Left out of the test run unless named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackends() {
            System.setProperty("push.backend.url", PushBackend(0).url())
            System.setProperty("theme.backend.url", ThemeBackend(0).url())
        }
    }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity")
        // With no -Dactivity, whether unset (null) or empty, the package's launcher intent is
        // used; the !! throws a NullPointerException when the package has no launcher activity.
        val intent = if (name.isNullOrEmpty()) application.packageManager.getLaunchIntentForPackage(application.packageName)!!
            else Intent().setClassName(application, name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Fifty rounds of idling the main looper with 40 ms pauses give about two seconds for work
        // posted to the main thread, including posts made during a pause, to run before the screen
        // is read.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }

        println("== ${activityClass.name}: ${activity.title}")
        val root = activity.window.decorView
        printTexts(root, "")
        try {
            // createBitmap throws for a zero width or height, so a layout that never got a size
            // ends in the catch below, as do drawing failures; the printed texts still stand.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: target/screenshot.png")
        } catch (e: Throwable) {
            println("== no screenshot on this machine: $e")
        }
    }

    private fun printTexts(view: View, indent: String) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        // Each level of depth adds two spaces of indent to the printed line.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it), "$indent  ") }
    }
}
