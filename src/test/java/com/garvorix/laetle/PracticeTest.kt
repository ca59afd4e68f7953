/*
 * Drives learn and review sessions through the launcher and the hub, as a user would, and checks
 * the progress preferences they leave: the review deck stored as JSON, the saved run of right
 * answers and the learned count. It also covers the score multiplier across sessions and the
 * word's audio, copy and look-up actions.
 */
package com.garvorix.laetle

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PracticeTest : ScreenTest() {

    private val progress get() = app.getSharedPreferences("progress", Context.MODE_PRIVATE)

    /**
     * Decodes the saved deck with Gson; with nothing saved, the "[]" default gives an empty list.
     */
    private fun deck(): List<ReviewItem> = Gson().fromJson(
        progress.getString("review_deck", "[]"), object : TypeToken<List<ReviewItem>>() {}.type
    )

    /**
     * Local midnight daysAhead days from today, the form the review dates are expected to take;
     * midnight(0) - 1 is the last millisecond of yesterday.
     */
    private fun midnight(daysAhead: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun hubCountsTheWordListAsNewAndHasNothingToReview() {
        val hub = open(launcher(), R.id.btnStart, SessionActivity::class.java).get()
        // Nothing is learned yet, so every noun of the word list counts as new, and the review
        // button stays off with an empty deck.
        assertEquals("New nouns: ${genders.size}", text(hub, R.id.tvNewCardsCount))
        assertEquals("Due for review: 0", text(hub, R.id.tvReviewCardsCount))
        assertTrue(hub.findViewById<View>(R.id.btnLearnNewCards).isEnabled)
        assertFalse(hub.findViewById<View>(R.id.btnReviewCurrentCards).isEnabled)
    }

    @Test
    fun learnSessionMastersNounsRefillsTheirSlotsAndFinishes() {
        val start = session(0).get()
        // The test relies on the word list's order for which noun comes first.
        assertEquals("temps", text(start, R.id.tvWord))
        // Round 1: every noun of the stack answered right once.
        repeat(10) { answer(start) }
        // Round 2: "temps" wrong, which flashes red and resets its count and the run.
        val btnLa = start.findViewById<Button>(R.id.btnLa)
        btnLa.performClick()
        assertEquals(
            ContextCompat.getColor(app, R.color.button_incorrect), btnLa.backgroundTintList!!.defaultColor
        )
        idle(600)
        assertEquals(0, progress.getInt("persistent_current_streak", -1))
        repeat(9) { answer(start) }
        // Round 3: the other nine reach three in a row and go to the deck, due tomorrow.
        repeat(10) { answer(start) }
        // "temps" has only one right answer since its reset, so only the other nine reach three in
        // a row.
        assertEquals(9, deck().size)
        assertFalse(deck().any { it.word.word == "temps" })
        val vie = deck().first { it.word.word == "vie" }
        // A first mastery gives a one-day interval, due at tomorrow's local midnight rather than
        // 24 hours after the answer.
        assertEquals(1, vie.reviewInterval)
        assertEquals(midnight(1), vie.nextReviewDate)
        // The slot of "vie", the second, now holds the 11th noun.
        assertEquals("enfant", text(start.also { answer(it) }, R.id.tvWord))

        // Answer until the list is used up.
        var answers = 0
        // Stops when the answer buttons turn off at the end of the list; the cap of 200 makes a
        // session that never ends fail instead of hang.
        while (start.findViewById<View>(R.id.btnLa).isEnabled && answers++ < 200) answer(start)
        assertEquals(app.getString(R.string.finished_set), text(start, R.id.tvWord))
        assertEquals(genders.size, deck().size)
    }

    @Test
    fun leavingRightAfterAMasteringAnswerKeepsTheRefilledStack() {
        val controller = session(0)
        val start = controller.get()
        // Two rounds of ten, so every noun has two right answers.
        repeat(20) { answer(start) }
        // The third right answer for "temps", then the learner leaves before the flash ends.
        start.findViewById<View>(R.id.btnLe).performClick()
        // The activity is stopped while the flash delay is still pending, and idle(600) lets it
        // run then. Resuming must neither lose the refill nor count the noun twice.
        controller.pause().stop()
        idle(600)
        controller.start().resume()
        assertEquals(listOf("temps"), deck().map { it.word.word })
        // Coming back shows its slot, refilled with the 11th noun, and counts it learned once.
        assertEquals("enfant", text(start, R.id.tvWord))
        assertEquals(1, progress.getInt("learnedCount", 0))
        // The other nine kept their two right answers, so one more masters each.
        repeat(10) { answer(start) }
        assertEquals(10, deck().size)
    }

    @Test
    fun reviewDoublesACleanIntervalAndBringsAFailedCardBackTomorrow() {
        val words = genders.keys.toList()
        // One millisecond before today's midnight, so both cards are already due.
        val due = midnight(0) - 1
        progress.edit {
            putString("review_deck", Gson().toJson(listOf(
                ReviewItem(WordItem(words[1], genders.getValue(words[1])), due, 2),
                ReviewItem(WordItem(words[2], genders.getValue(words[2])), due, 4)
            )))
        }
        val start = session(1).get()
        var failed = false
        var answers = 0
        while (start.findViewById<View>(R.id.btnLa).isEnabled && answers++ < 20) {
            // Fails words[2] only the first time it is shown; answered right later, it lets the
            // session finish.
            val failNow = !failed && text(start, R.id.tvWord) == words[2]
            failed = failed || failNow
            answer(start, right = !failNow)
        }
        assertEquals(app.getString(R.string.finished_set), text(start, R.id.tvWord))
        val clean = deck().first { it.word.word == words[1] }
        // Answered right throughout, the card's interval doubles from 2 to 4 and it is due at
        // midnight four days ahead.
        assertEquals(4, clean.reviewInterval)
        assertEquals(midnight(4), clean.nextReviewDate)
        val again = deck().first { it.word.word == words[2] }
        // A failed card drops back to one day, whatever its interval was.
        assertEquals(1, again.reviewInterval)
        assertEquals(midnight(1), again.nextReviewDate)
    }

    @Test
    fun aRunOfRightAnswersCarriesOverSessionsAndMultipliesTheScore() {
        val first = session(0)
        // Four right answers score 1 each. This session is then destroyed, so the run can carry
        // over only through saved preferences.
        repeat(4) { answer(first.get()) }
        first.pause().stop().destroy()
        val start = session(0).get()
        answer(start)
        val popup = start.findViewById<android.widget.TextView>(R.id.tvStreakPopup)
        assertEquals(View.VISIBLE, popup.visibility)
        // The fifth in a row scores 2 under StatsManager's multiplier, so the total is 4 + 2 = 6,
        // read back from preferences by a new StatsManager.
        assertEquals("Good, 5 in a row! (Score x2)", popup.text.toString())
        assertEquals(6L, StatsManager(app).getTotalScore())
    }

    @Test
    fun wordCanBeHeardCopiedAndLookedUp() {
        // Collects the shadow of each MediaPlayer the app creates, so the last one can be
        // inspected.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Every media source gets a 400 ms duration and no preparation delay, so preparing it
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // Names each file-descriptor source by its offset, so the player's source shows which raw
        // resource it was given.
        DataSource.setFileDescriptorTransform { _, offset -> "raw at $offset" }
        val start = session(0).get()
        val tvWord = start.findViewById<View>(R.id.tvWord)

        tvWord.performClick()
        idle()
        // The offset of word_1 in the package identifies the audio expected for the first noun.
        val expected = app.resources.openRawResourceFd(R.raw.word_1).use { it.startOffset }
        assertEquals(DataSource.toDataSource("raw at $expected"), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)

        fun pick(item: Int) {
            tvWord.performLongClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(null, item, 0)
            idle()
        }
        // A long click opens the word's list dialog: item 0 copies the word to the clipboard, and
        // item 1 asks to view a page for it.
        pick(0)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("temps", clipboard.primaryClip!!.getItemAt(0).text.toString())
        pick(1)
        val view = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://fr.wiktionary.org/wiki/temps", view.dataString)
    }
}
