package com.garvorix.laetle

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers: the app is walked through from its launcher the way a user moves through it. */

val app: Context get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every screen a test opens, closed after it so none outlives its test. */
private val screens = mutableListOf<ActivityController<*>>()

abstract class ScreenTest {
    @After
    fun closeScreens() {
        screens.asReversed().forEach { it.close() }
        screens.clear()
    }
}

fun launcher(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()

/** Clicks [id] on [from] and starts the activity of [type] that the click asked for. */
fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): ActivityController<T> {
    from.findViewById<View>(id).performClick()
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().also { screens += it }
}

fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

/** Every text shown in the latest dialog, joined. */
fun latestDialogText(): String {
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    return texts(dialog.window!!.decorView).joinToString("\n")
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The gender of each shipped noun, from the word list that the app reads. */
val genders: Map<String, String> by lazy {
    app.resources.openRawResource(R.raw.french_nouns_frequency).bufferedReader().readLines().drop(1)
        .map { it.split('\t') }.associate { it[1] to it[2] }
}

/** Answers the shown noun on the practice screen, rightly or not, and waits out the flash. */
fun answer(start: StartActivity, right: Boolean = true) {
    val gender = genders.getValue(text(start, R.id.tvWord))
    val pressLa = (gender == "la") == right
    start.findViewById<View>(if (pressLa) R.id.btnLa else R.id.btnLe).performClick()
    idle(600)
}

/** Opens a learn (mode 0) or review (mode 1) session from the launcher through the hub. */
fun session(mode: Int): ActivityController<StartActivity> {
    val hub = open(launcher(), R.id.btnStart, SessionActivity::class.java).get()
    val button = if (mode == 0) R.id.btnLearnNewCards else R.id.btnReviewCurrentCards
    return open(hub, button, StartActivity::class.java)
}

/** A raw HTML text as the app's dialogs render it. */
fun rawText(id: Int): String = android.text.Html.fromHtml(
    app.resources.openRawResource(id).bufferedReader().use { it.readText() },
    android.text.Html.FROM_HTML_MODE_COMPACT
).toString()
