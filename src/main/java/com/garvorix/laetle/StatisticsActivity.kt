/*
 * Shows the learner's progress each time the screen comes to the front: StatsManager's score, day
 * streak, mastered words and answer count. It also shows answers per practice day and a completion
 * percentage against the shipped word list. The info button opens a tutorial rendered from a raw
 * HTML file.
 */
package com.garvorix.laetle

import android.os.Bundle
import android.text.Html
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/**
 * Shows what StatsManager keeps, and how much of the word list has been learned.
 */
class StatisticsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_statistics)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        findViewById<ImageButton>(R.id.btnTutorialInfo).setOnClickListener {
            showTutorialDialog("Statistics Tutorial", R.raw.tutorial_stats)
        }
    }

    /**
     * This is done here rather than in onCreate, so returning from a session shows fresh numbers.
     * A new StatsManager reloads its values from preferences each time.
     */
    override fun onResume() {
        super.onResume()
        val stats = StatsManager(this)
        val days = stats.getPracticeDays()
        // For example, 45 answers over 6 practice days gives 7.5; with no practice days it shows
        // 0.0 instead of dividing by zero.
        val answersPerDay = if (days > 0) stats.getTotalAnswers().toDouble() / days else 0.0

        // Header line excluded, as SessionActivity counts the word list.
        val total = resources.openRawResource(R.raw.french_nouns_frequency)
            .bufferedReader().use { it.readLines().size - 1 }
        // This learned count comes from the progress preferences, a different counter from the
        // words mastered that StatsManager shows above.
        val learned = getSharedPreferences("progress", MODE_PRIVATE).getInt("learnedCount", 0)
        // Integer arithmetic rounds down: 37 learned out of 500 gives 3700 / 500 = 7 percent, and
        // the progress bar below takes the same whole number.
        val completion = if (total > 0) learned * 100 / total else 0

        findViewById<TextView>(R.id.tvStatsTotalScore).text = "Total score: ${stats.getTotalScore()}"
        findViewById<TextView>(R.id.tvStreak).text = "Day streak: ${stats.getDayStreak()}"
        findViewById<TextView>(R.id.tvLearned).text = "Words learned: ${stats.getWordsMastered()}"
        findViewById<TextView>(R.id.tvTotalAnswers).text = "Answers: ${stats.getTotalAnswers()}"
        findViewById<TextView>(R.id.tvCardsPerDay).text =
            String.format(Locale.getDefault(), "Answers per practice day: %.1f", answersPerDay)
        findViewById<TextView>(R.id.tvCompletion).text = "Completion: $completion%"
        findViewById<ProgressBar>(R.id.progressCompletion).progress = completion
    }

    private fun showTutorialDialog(title: String, rawResId: Int) {
        // Reuses the dialog_licenses layout and its tvLicenses view to hold the tutorial text,
        // which is read whole from the raw resource.
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvContent = dialogView.findViewById<TextView>(R.id.tvLicenses)
        val content = resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        tvContent.text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }
}
