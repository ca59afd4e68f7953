/*
 * Shows the session hub: how many new nouns remain to learn, how many review cards are due, and
 * the total score, with buttons that open the practice screen in learn mode (0) or review mode
 * (1). The counts come from the "progress" preferences that the practice screen writes. The
 * new-card count is the number of data rows in the nouns resource minus "learnedCount", and the
 * due count is the number of "review_deck" entries whose next review time has passed. onResume
 * recomputes everything, so the numbers change when the user returns from a session. The info
 * button shows a raw HTML tutorial in a dialog.
 */
package com.garvorix.laetle

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader

class SessionActivity : AppCompatActivity() {
    /**
     * Supplies "now" for the due-card test in updateCardCounts.
     */
    private val timeProvider: TimeProvider by lazy { RealTimeProvider() }
    private lateinit var statsManager: StatsManager

    // UI Components
    private lateinit var tvNewCardsCount: TextView
    private lateinit var tvReviewCardsCount: TextView
    private lateinit var btnLearnNewCards: MaterialButton
    private lateinit var btnReviewCurrentCards: MaterialButton
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var tvTotalScore:TextView

    // Data
    private val progressPrefs: SharedPreferences by lazy {
        // Same preferences file the practice screen uses, so "learnedCount" and "review_deck" read
        // here reflect its saved progress.
        getSharedPreferences("progress", Context.MODE_PRIVATE)
    }
    private val gson = Gson()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_session)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Assigned here so the lateinit field is set before any click; onResume replaces it with a
        // new instance.
        statsManager = StatsManager(this)

        tvNewCardsCount = findViewById(R.id.tvNewCardsCount)
        tvReviewCardsCount = findViewById(R.id.tvReviewCardsCount)
        btnLearnNewCards = findViewById(R.id.btnLearnNewCards)
        btnReviewCurrentCards = findViewById(R.id.btnReviewCurrentCards)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        tvTotalScore = findViewById(R.id.tvTotalScore)


        // The mode is passed to StartActivity as SESSION_MODE: 0 learns new nouns, 1 reviews due
        // cards.
        btnLearnNewCards.setOnClickListener {
            startSession(0)
        }

        btnReviewCurrentCards.setOnClickListener {
            startSession(1)
        }

        btnTutorialInfo.setOnClickListener {
            showTutorialDialog(
                "Session Hub Tutorial",
                R.raw.tutorial_session
            )
        }
    }
    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so the score shown comes from an instance created after
        // returning from the practice screen.
        statsManager = StatsManager(this)
        updateCardCounts()
    }

    private fun startSession(mode: Int) {
        val intent = Intent(this, StartActivity::class.java)
        intent.putExtra("SESSION_MODE", mode)
        startActivity(intent)
    }

    /**
     * Recomputes both counters and the score on each resume. Example: 100 data rows and
     * learnedCount 30 give newCount 70; three deck items with nextReviewDate at or before now give
     * dueCount 3.
     */
    private fun updateCardCounts() {
        // Calculate New Cards
        val total = loadFullNounsListSize()
        val learned = progressPrefs.getInt("learnedCount", 0)
        val newCount = total - learned

        // Calculate Review Cards
        val reviewJson = progressPrefs.getString("review_deck", "[]")
        // With no saved deck the default "[]" parses to an empty list, so dueCount is 0 and the
        // review button is disabled.
        val reviewList: List<ReviewItem> = gson.fromJson(reviewJson, object : TypeToken<List<ReviewItem>>(){}.type)

        val now = timeProvider.getCurrentTimeMillis()
        // A card counts as due from the exact millisecond of its nextReviewDate. Cards are
        // scheduled for midnight, so they become due at the start of that day.
        val dueCount = reviewList.count { it.nextReviewDate <= now }

        // Update Text
        tvNewCardsCount.text = getString(R.string.session_new_cards_count, newCount)
        tvReviewCardsCount.text = getString(R.string.session_review_cards_count, dueCount)

        // Disable buttons if empty
        btnLearnNewCards.isEnabled = newCount > 0
        // A zero count disables its button, so a session cannot be opened with nothing to
        // practise.
        btnReviewCurrentCards.isEnabled = dueCount > 0

        tvTotalScore.text = "Score: ${statsManager.getTotalScore()}"
    }

    private fun loadFullNounsListSize(): Int {
        try {
            val inputStream = resources.openRawResource(R.raw.french_nouns_frequency)
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            // Assuming 1 header line
            return reader.use { it.readLines().size - 1 }
        } catch (e: Exception) {
            // If reading the resource throws, the error is logged and a fixed row count is used so
            // the screen still shows a number.
            Log.e("SessionActivity", "Failed to load nouns list")
            return 3682

        }
    }

    /**
     * Reuses the licences dialog layout as a scrolling text area. The raw resource is read as text
     * and rendered with compact HTML parsing. If reading throws, a plain message is shown instead.
     */
    private fun showTutorialDialog(title: String, contentResId: Int) {
        val scrollViewDialog = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tv = scrollViewDialog.findViewById<TextView>(R.id.tvLicenses)

        // Load HTML from raw file
        val rawHtmlContent = try {
            resources.openRawResource(contentResId)
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            "Could not load tutorial."
        }

        // Parse HTML and apply to the TextView
        tv.text = Html.fromHtml(rawHtmlContent, Html.FROM_HTML_MODE_COMPACT)

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scrollViewDialog)
            .setPositiveButton("OK", null)
            .show()
    }
}
