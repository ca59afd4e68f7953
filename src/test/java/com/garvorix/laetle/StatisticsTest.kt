/*
 * Checks the statistics screen's six text lines and its progress bar, first on a fresh install and
 * then after one learn session of 21 right answers. The day streak is tested directly on
 * StatsManager by seeding the "stats" preferences and then recording sessions. The screen is
 * opened from the launcher's stats button only after any practice, so it shows what that practice
 * recorded.
 */
package com.garvorix.laetle

import android.content.Context
import android.widget.ProgressBar
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StatisticsTest : ScreenTest() {

    private fun statistics() = open(launcher(), R.id.btnStats, StatisticsActivity::class.java).get()

    /**
     * Reads the six text views in a fixed order, so a single list comparison covers them all.
     */
    private fun shown(stats: StatisticsActivity) = listOf(
        R.id.tvStatsTotalScore, R.id.tvStreak, R.id.tvLearned, R.id.tvTotalAnswers, R.id.tvCardsPerDay,
        R.id.tvCompletion
    ).map { text(stats, it) }

    @Test
    fun showsZerosBeforeAnyPractice() {
        // Answers per practice day keeps one decimal even at zero.
        assertEquals(
            listOf("Total score: 0", "Day streak: 0", "Words learned: 0", "Answers: 0",
                "Answers per practice day: 0.0", "Completion: 0%"),
            shown(statistics())
        )
    }

    @Test
    fun showsALearnSessionWithOneMasteredNoun() {
        // 21 right answers: the first noun's third comes last. Runs of 5, 10 and 20 multiply by
        // 2, 4 and 8, so the score is 4 + 5 * 2 + 10 * 4 + 2 * 8.
        val start = session(0).get()
        repeat(21) { answer(start) }
        val stats = statistics()
        // Integer division of one learned noun over genders.size: with 40 entries this gives 2,
        // and with 150 it rounds down to 0. The bar must show the same whole number.
        val completion = 100 / genders.size
        assertEquals(
            listOf("Total score: 70", "Day streak: 1", "Words learned: 1", "Answers: 21",
                "Answers per practice day: 21.0", "Completion: $completion%"),
            shown(stats)
        )
        assertEquals(completion, stats.findViewById<ProgressBar>(R.id.progressCompletion).progress)
    }

    @Test
    fun dayStreakGoesOnAfterYesterdayStartsAgainAfterAGapAndCountsADayOnce() {
        fun practiceAfter(lastDay: Calendar, streak: Int): StatsManager {
            // The day is cut to midnight so the seeded value is a day start, whatever the time the
            // test runs.
            lastDay.apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            app.getSharedPreferences("stats", Context.MODE_PRIVATE).edit {
                putLong("last_practice_day", lastDay.timeInMillis)
                putInt("day_streak", streak)
                // Practice days start at 0 so the count read afterwards is only today's.
                putInt("practice_days", 0)
            }
            // Two sessions on the same day must add just one practice day and one streak step.
            return StatsManager(app).apply { recordPracticeSession(); recordPracticeSession() }
        }
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) }

        practiceAfter(yesterday, 4).let {
            // The seeded streak of 4 continues from yesterday to 5.
            assertEquals(5, it.getDayStreak())
            assertEquals(1, it.getPracticeDays())
        }
        // A missed day restarts the streak at 1 instead of adding to 4.
        assertEquals(1, practiceAfter(twoDaysAgo, 4).getDayStreak())
    }
}
