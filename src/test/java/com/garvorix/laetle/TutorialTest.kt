/*
 * Checks the tutorial help. Every screen with an info button must open a dialog holding its own
 * raw tutorial text. The settings screen's rewatch button must show a popup whose link is a
 * clickable span and whose close button dismisses it. All screens come from one launcher, through
 * the buttons a user would press.
 */
package com.garvorix.laetle

import android.app.Activity
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TutorialTest : ScreenTest() {

    @Test
    fun eachScreensInfoButtonOpensItsText() {
        val main = launcher()
        val hub = open(main, R.id.btnStart, SessionActivity::class.java).get()
        val settings = open(main, R.id.btnSettings, SettingsActivity::class.java).get()
        // Pairs each screen with the raw resource its dialog must contain. The learn screen is
        // reached from the session hub, and the reminder screen from settings.
        val screens = listOf<Pair<Activity, Int>>(
            hub to R.raw.tutorial_session,
            open(hub, R.id.btnLearnNewCards, StartActivity::class.java).get() to R.raw.tutorial_start,
            settings to R.raw.tutorial_settings,
            open(settings, R.id.btnReminderSettings, ReminderSettingsActivity::class.java).get() to
                R.raw.tutorial_notifications,
            open(main, R.id.btnStats, StatisticsActivity::class.java).get() to R.raw.tutorial_stats
        )
        for ((screen, raw) in screens) {
            screen.findViewById<View>(R.id.btnTutorialInfo).performClick()
            // The latest dialog is read right after each click, so it is the one that click
            // opened.
            assertTrue(latestDialogText().contains(rawText(raw)))
        }
    }

    @Test
    fun rewatchShowsThePopupWithLinksAndCloses() {
        val settings = open(launcher(), R.id.btnSettings, SettingsActivity::class.java).get()
        settings.findViewById<View>(R.id.btnRewatchTutorial).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val link = dialog.findViewById<TextView>(R.id.tvTutorialLink)
        assertEquals(rawText(R.raw.tutorial_link), link.text.toString())
        // A URLSpan over the text shows it was made into a link, not left as plain text.
        val spans = (link.text as android.text.Spanned).getSpans(0, link.text.length, URLSpan::class.java)
        assertTrue(spans.isNotEmpty())
        // Without LinkMovementMethod, taps on the span would not follow the link.
        assertTrue(link.movementMethod is android.text.method.LinkMovementMethod)
        dialog.findViewById<View>(R.id.btnCloseTutorial).performClick()
        // The close button must dismiss the dialog, not just hide its content.
        assertFalse(dialog.isShowing)
    }
}
