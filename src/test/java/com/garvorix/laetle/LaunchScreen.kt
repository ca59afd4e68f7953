/*
 * Starts whatever activity the app's launcher intent names, prints the texts of its visible views
 * and renders the window to a PNG file. Native graphics mode makes drawing produce real pixels in
 * the bitmap.
 */
package com.garvorix.laetle

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens the activity that the manifest marks MAIN/LAUNCHER, prints
 * the texts its screen shows and writes the screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchScreen {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent is null when no activity is marked MAIN/LAUNCHER, and the !! then
        // fails the test.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and lays it out, giving the
        // decor view the width and height the bitmap needs.
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        println("Launcher: ${type.simpleName}")
        printTexts(root)

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/launcher.png")
        controller.close()
    }

    private fun printTexts(view: View) {
        // A hidden view prunes its whole subtree, and empty texts are skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
