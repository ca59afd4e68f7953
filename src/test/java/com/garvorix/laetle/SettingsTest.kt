/*
 * Checks the settings screen through its views under Robolectric. The typed learn and review
 * thresholds land in the "progress" preferences and change how many right answers a session needs.
 * Each display switch hides its view or silences audio in a later session. The theme radio buttons
 * set AppCompat's default night mode. The licence, privacy and reminder buttons open their
 * content. Each test reaches the screen from the launcher's settings button and changes settings
 * before starting any session, because the assertions are made on sessions begun after the change.
 */
package com.garvorix.laetle

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {

    /**
     * A getter, so each access fetches the preferences again; the thresholds are read back from
     * this file and the review deck is seeded into it.
     */
    private val progress get() = app.getSharedPreferences("progress", Context.MODE_PRIVATE)

    /**
     * Returns the activity rather than its controller, since these tests never need the screen
     * recreated.
     */
    private fun settings() = open(launcher(), R.id.btnSettings, SettingsActivity::class.java).get()

    @Test
    fun typedThresholdsAreUsedAndNonPositiveOrNonNumericInputIsIgnored() {
        val settings = settings()
        for ((id, key) in listOf(R.id.etLearnThreshold to "learn_threshold", R.id.etReviewThreshold to "review_threshold")) {
            val field = settings.findViewById<EditText>(id)
            field.setText("1")
            // Each rejected value is typed after "1", so a stored value still equal to 1 shows
            // that zero, negative, empty and non-numeric input were each ignored, not saved.
            for (ignored in listOf("0", "-1", "", "abc")) field.setText(ignored)
            assertEquals(1, progress.getInt(key, 0))
        }

        // One right answer now masters a new noun, and passes a due card.
        val learn = session(0).get()
        answer(learn)
        assertEquals(1, progress.getInt("learnedCount", 0))
        progress.edit {
            // The one-card deck is written as JSON under review_deck; with a review threshold of
            // 1, a single right answer should empty it.
            putString("review_deck", Gson().toJson(listOf(ReviewItem(WordItem("vie", "la"), 0L, 1))))
        }
        val review = session(1).get()
        answer(review)
        // The finished-set text in tvWord shows that the one answer ended the review set.
        assertEquals(app.getString(R.string.finished_set), text(review, R.id.tvWord))
    }

    @Test
    fun switchesHideWhatTheyName() {
        val settings = settings()
        for (id in listOf(R.id.cbShowTranslation, R.id.cbShowExamplesFr, R.id.cbShowExamplesEn,
                R.id.cbEnableAudio, R.id.cbShowStreakPopup, R.id.cbEnableTutorial)) {
            // Each of the six switches is clicked once, and the checks below expect every one to
            // hide its part, so each must start switched on.
            settings.findViewById<View>(id).performClick()
        }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every player shadow created from here on, so the last one is the player made by
        // tapping the word.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Any data source is accepted as 400 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val start = session(0).get()
        for (id in listOf(R.id.tvTranslation, R.id.tvExampleFr, R.id.tvExampleEn, R.id.btnTutorialInfo)) {
            assertEquals(View.GONE, start.findViewById<View>(id).visibility)
        }
        start.findViewById<View>(R.id.tvWord).performClick()
        // Lets the work posted by the tap run before the player is inspected.
        idle()
        // With audio off, the player is never given a data source.
        assertNull(players.last().dataSource)
        // Five right answers make a run that can raise the streak popup, which must stay hidden.
        repeat(5) { answer(start) }
        assertEquals(View.GONE, start.findViewById<View>(R.id.tvStreakPopup).visibility)
    }

    @Test
    fun themeButtonsSetTheNightMode() {
        // The controller is kept because each click recreates the activity, so get() is called
        // again on every pass to reach the current one.
        val controller = open(launcher(), R.id.btnSettings, SettingsActivity::class.java)
        for ((id, mode) in listOf(R.id.rbLight to AppCompatDelegate.MODE_NIGHT_NO,
                R.id.rbDark to AppCompatDelegate.MODE_NIGHT_YES,
                R.id.rbSystem to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            // The screen is recreated in the new mode, showing the choice.
            controller.get().findViewById<View>(id).performClick()
            // Lets the recreation finish before the mode and the radio button are read.
            idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            assertTrue(controller.get().findViewById<RadioButton>(id).isChecked)
        }
    }

    @Test
    fun buttonsOpenTheirDialogsAndTheReminderSettings() {
        val settings = settings()
        settings.findViewById<View>(R.id.btnLicenses).performClick()
        // The whole raw file must appear in the dialog's text, not just part of it.
        assertTrue(latestDialogText().contains(rawText(R.raw.licenses)))
        settings.findViewById<View>(R.id.btnPrivacyPolicy).performClick()
        assertTrue(latestDialogText().contains(rawText(R.raw.privacy_policy)))
        // Reaching the reminder screen is the whole check; no assertion follows.
        open(settings, R.id.btnReminderSettings, ReminderSettingsActivity::class.java)
    }
}
