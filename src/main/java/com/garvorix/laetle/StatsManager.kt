package com.garvorix.laetle

import android.content.Context
import androidx.core.content.edit
import java.util.Calendar

/**
 * Score, day streak and answer counts, kept in the "stats" preferences. Values are loaded when the
 * manager is built and written back by save().
 */
class StatsManager(context: Context) {

    private val prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE)

    private var totalScore = prefs.getLong("total_score", 0L)
    private var dayStreak = prefs.getInt("day_streak", 0)
    // Local midnight of the last day with practice, 0 before the first one.
    private var lastPracticeDay = prefs.getLong("last_practice_day", 0L)
    private var practiceDays = prefs.getInt("practice_days", 0)
    private var totalAnswers = prefs.getInt("total_answers", 0)
    private var wordsMastered = prefs.getInt("words_mastered", 0)
    private var activeTimeMillis = prefs.getLong("active_time_ms", 0L)

    /**
     * One point per right answer, times the multiplier the streak popup shows: x2 from 5 in a row,
     * x4 from 10 and x8 from 20.
     */
    fun addScoreBasedOnStreak(streak: Int) {
        val multiplier = when {
            streak >= 20 -> 8
            streak >= 10 -> 4
            streak >= 5 -> 2
            else -> 1
        }
        totalScore += multiplier
    }

    fun getTotalScore(): Long = totalScore

    /**
     * Counts today as a practice day once. The streak goes on when the last practice day was
     * yesterday and starts again at 1 after a gap.
     */
    fun recordPracticeSession() {
        val today = startOfDay(0)
        if (lastPracticeDay == today) return
        dayStreak = if (lastPracticeDay == startOfDay(-1)) dayStreak + 1 else 1
        lastPracticeDay = today
        practiceDays++
    }

    fun getDayStreak(): Int = dayStreak

    fun getPracticeDays(): Int = practiceDays

    fun logAnswer() {
        totalAnswers++
    }

    fun getTotalAnswers(): Int = totalAnswers

    fun logWordMastered() {
        wordsMastered++
    }

    fun getWordsMastered(): Int = wordsMastered

    fun addActiveTime(ms: Long) {
        activeTimeMillis += ms
    }

    fun save() {
        prefs.edit {
            putLong("total_score", totalScore)
            putInt("day_streak", dayStreak)
            putLong("last_practice_day", lastPracticeDay)
            putInt("practice_days", practiceDays)
            putInt("total_answers", totalAnswers)
            putInt("words_mastered", wordsMastered)
            putLong("active_time_ms", activeTimeMillis)
        }
    }

    private fun startOfDay(dayOffset: Int): Long {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, dayOffset)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
