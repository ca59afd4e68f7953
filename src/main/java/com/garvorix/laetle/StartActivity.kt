/*
 * Runs a practice session in which the user picks "la" or "le" for each French noun. Nouns are
 * parsed in file order from a tab-separated resource into nounsList. The session works on a ring
 * of stackSize slots, where a null slot means that card is finished, and moveToNextWord walks
 * forward to the next filled slot. In learn mode (0) the ring is filled from the front of
 * nounsList. A word is copied into the shared "review_deck" once its correct answers reach the
 * threshold, and its slot is then refilled from nextWordIndex. In review mode (1) the ring holds
 * due deck items, and each one is rescheduled with a doubling day interval. Session state is saved
 * under "session_learn_" or "session_review_" keys, and those keys are removed once every slot is
 * empty. Each answer also updates the streak, score and active time through StatsManager.
 */
package com.garvorix.laetle

import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Declared at top level, so it outlives activity recreation within the process. Review mode adds
 * each missed word, saves the set under the "failedWords" key in onPause and restores it in
 * loadReviewDeckForSession.
 */
val sessionFailedWords = mutableSetOf<String>()    // Failed words in current session

class StartActivity : AppCompatActivity() {

    private val tag = "SRS_DEBUG"

    private lateinit var tvWord: TextView
    private lateinit var btnLa: Button
    private lateinit var btnLe: Button
    private lateinit var tvTranslation: TextView
    private lateinit var tvExampleFr: TextView
    private lateinit var tvExampleEn: TextView
    private lateinit var tvStreakPopup: TextView
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var statsManager: StatsManager
    private lateinit var timeProvider: TimeProvider

    // Set after the first answer's delayed block runs, so recordPracticeSession is called at most
    // once per activity instance.
    private var streakUpdatedThisSession = false
    // Count of consecutive correct answers. It is loaded from "persistent_current_streak" and
    // written back after every answer, so it carries across sessions.
    private var currentStreakInRow = 0

    // Review-mode ReviewItems for this session. stack holds their WordItems, and answers find the
    // matching entry here by word text.
    internal var reviewWordsStack = mutableListOf<ReviewItem>()
    private var showTranslation = true
    private var showExamplesFr = true
    private var showExamplesEn = true
    private var soundEnabled = true
    // Read from the SESSION_MODE extra: 0 is learn, and every other value takes the review path in
    // checkAnswer.
    internal var sessionMode: Int = 0
    // Milliseconds the feedback colour stays on the button, and also the wait before the answer is
    // processed and the next card shown.
    private var feedbackDelay: Long = 500
    // Consecutive correct answers a card needs to leave the ring. It is read in onResume:
    // "learn_threshold" (default 3) or "review_threshold" (default 2).
    private var currentSessionThreshold: Int = 1
    private val nounsList = mutableListOf<WordItem>()
    // Learn mode keeps 10 slots. Review mode overwrites this with the number of cards loaded.
    internal var stackSize = 10
    internal var stack = mutableListOf<WordItem?>()
    internal var currentStackIndex = 0
    // Position in nounsList of the next noun to put into a freed learn slot.
    private var nextWordIndex = 0
    private var streakPopupJob: Job? = null

    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("progress", MODE_PRIVATE)
    }

    private val settingsPrefs: SharedPreferences by lazy {
        getSharedPreferences("settings", MODE_PRIVATE)
    }

    private var currentPlayer: MediaPlayer? = null

    private val gson = Gson()
    private var pausedTime: Long = 0L

    /**
     * Sets up the initial activity state.
     *
     * This method initializes all UI components and the TimeProvider, loads the word list,
     * and loads the previous streak count from storage. It also sets up listeners for
     * buttons and interactive elements like audio playback and context menus.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_start)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Only a first creation sets this. onResume passes it to showCurrentWord, so audio plays
        // automatically only when the activity was not restored from saved state.
        if (savedInstanceState == null) {
            isFreshStart = true
        }

        timeProvider = RealTimeProvider()
        // Starting point for active-time measurement. Each answer and onPause add the time elapsed
        // since this value.
        lastAnswerTime = timeProvider.getCurrentTimeMillis()

        tvWord = findViewById(R.id.tvWord)
        btnLa = findViewById(R.id.btnLa)
        btnLe = findViewById(R.id.btnLe)
        tvTranslation = findViewById(R.id.tvTranslation)
        tvExampleFr = findViewById(R.id.tvExampleFr)
        tvExampleEn = findViewById(R.id.tvExampleEn)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        tvStreakPopup = findViewById(R.id.tvStreakPopup)

        currentStreakInRow = prefs.getInt("persistent_current_streak", 0)

        showTranslation = prefs.getBoolean("show_translation", true)
        showExamplesFr = prefs.getBoolean("show_examples_fr", true)
        showExamplesEn = prefs.getBoolean("show_examples_en", true)
        // The mode is read before onResume, which uses it to pick the threshold and the preference
        // key prefix.
        sessionMode = intent.getIntExtra("SESSION_MODE", 0)

        // Must run before loadProgress in onResume, because the initial learn ring and the audio
        // lookups both use nounsList positions.
        loadTSV()
        statsManager = StatsManager(this)

        btnLa.setOnClickListener { checkAnswer("la") }
        btnLe.setOnClickListener { checkAnswer("le") }

        btnTutorialInfo.setOnClickListener {
            showTutorialDialog(
                "Practice Screen Tutorial",
                R.raw.tutorial_start
            )
        }

        tvWord.setOnClickListener {
            // Tapping the word replays its audio when sound is enabled.
            if (soundEnabled) stack.getOrNull(currentStackIndex)?.let { playWordAudio(it) }
        }

        // --- Context Menu for Copy & Wiktionary ---
        tvWord.setOnLongClickListener {
            val currentWordItem = stack.getOrNull(currentStackIndex)
            if (currentWordItem != null) {
                showWordContextMenu(currentWordItem.word)
            }
            true // Returning true consumes the long click event
        }

        if (savedInstanceState != null) {
            pausedTime = savedInstanceState.getLong("PAUSED_TIME", 0L)
        }
    }

    /**
     * Prepares the UI and data for user interaction.
     *
     * This method refreshes UI visibility states (translation, examples, tutorial button)
     * by reading the latest settings from SharedPreferences. It also initializes the
     * MediaPlayer for audio pronunciation and loads the current review deck from storage
     * based on the active [sessionMode].
     */
    override fun onResume() {
        super.onResume()
        // A new player is created on each resume and released in onPause, so exactly one player
        // exists per foreground period.
        currentPlayer = MediaPlayer()

        currentSessionThreshold = if (sessionMode == 0) {
            prefs.getInt("learn_threshold", 3)
        } else {
            prefs.getInt("review_threshold", 2)
        }
        showTranslation = prefs.getBoolean("show_translation", true)
        showExamplesFr = prefs.getBoolean("show_examples_fr", true)
        showExamplesEn = prefs.getBoolean("show_examples_en", true)
        soundEnabled = settingsPrefs.getBoolean("enable_audio", true)

        val showTutorial = settingsPrefs.getBoolean("enable_tutorial", true)
        btnTutorialInfo.visibility =
            if (showTutorial) android.view.View.VISIBLE else android.view.View.GONE

        // Cleared on every resume so the next onPause saves the session again.
        isSessionComplete = false

        // The saved review list and failed words are passed in for review mode. The learn branch
        // of loadProgress ignores both arguments and reads its own keys.
        val sessionKey = if (sessionMode == 1) "session_review_" else "session_learn_"

        loadProgress(
            prefs.getString(sessionKey + "reviewWordsStack", null),
            prefs.getString(sessionKey + "failedWords", null)
        )

        showCurrentWord(isFreshStart)
    }

    /**
     * Persists the current session state and releases system resources.
     *
     * When the activity pauses, the method:
     * 1. Records the final active study duration.
     * 2. Saves the current card stack and user progress to SharedPreferences via JSON
     *    if the session is not complete.
     * 3. Synchronizes any changes made during the review session back to the global review deck.
     * 4. Releases the MediaPlayer resource to prevent memory leaks.
     */
    override fun onPause() {
        super.onPause()
        pausedTime = timeProvider.getCurrentTimeMillis()
        val now = timeProvider.getCurrentTimeMillis()
        // Adds the time since the last answer (or since creation) before the screen leaves the
        // foreground.
        val activeTime = now - lastAnswerTime
        statsManager.addActiveTime(activeTime)
        statsManager.save()

        // A completed session skips saving, so the keys moveToNextWord removed stay removed.
        if (!isSessionComplete) {
            val prefix = if (sessionMode == 1) "session_review_" else "session_learn_"
            prefs.edit().apply {
                putString(prefix + "stack", gson.toJson(stack))
                putInt(prefix + "stackSize", stack.size)
                putInt(prefix + "currentStackIndex", currentStackIndex)
                putInt(prefix + "nextWordIndex", nextWordIndex)
                putString(prefix + "failedWords", gson.toJson(sessionFailedWords))

                // Only review mode saves the ReviewItem list, which loadReviewDeckForSession
                // merges back with the deck on resume.
                if (sessionMode == 1) {
                    putString(prefix + "reviewWordsStack", gson.toJson(reviewWordsStack))
                }

                putLong(prefix + "paused_time", pausedTime)
                apply()
            }
        }

        // Merges review changes into "review_deck" on every pause, whether or not the session
        // finished.
        if (sessionMode == 1) {
            saveReviewProgress()
        }

        currentPlayer?.release()
        currentPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        currentPlayer?.release()
        currentPlayer = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("PAUSED_TIME", pausedTime)
    }

    // Skips the header line and blank lines, and keeps only lines with at least six tab-separated
    // columns. Columns 1 to 5 are the word, gender, translation, French example and English
    // example; column 0 is not used. Surrounding quotes are stripped, and the gender is lowercased
    // so it compares with "la"/"le".
    private fun loadTSV() {
        nounsList.clear()
        resources.openRawResource(R.raw.french_nouns_frequency).bufferedReader().useLines { lines ->
            lines.drop(1).forEach { line ->
                if (line.isNotBlank()) {
                    val parts = line.split('\t')
                    if (parts.size >= 6) {
                        val word = parts[1].trim().removeSurrounding("\"")
                        val gender = parts[2].trim().removeSurrounding("\"").lowercase()
                        val translation = parts[3].trim().removeSurrounding("\"")
                        val exampleFr = parts[4].trim().removeSurrounding("\"")
                        val exampleEn = parts[5].trim().removeSurrounding("\"")

                        nounsList.add(WordItem(word, gender, translation, exampleFr, exampleEn))
                    }
                }
            }
        }
    }

    private var isFreshStart = false
    private var isSessionComplete = false
    private var lastAnswerTime: Long = 0L

    // Review mode delegates entirely to loadReviewDeckForSession. Learn mode restores the saved
    // ring if one exists; otherwise it takes the first stackSize nouns and pads with null.
    // Example: with 4 nouns, slots 4 to 9 are null and nextWordIndex is 10, so no refill ever
    // happens.
    private fun loadProgress(reviewStackJson: String? = null, failedJson: String? = null) {
        if (sessionMode == 1) {
            loadReviewDeckForSession(reviewStackJson, failedJson)
            return
        }

        val savedStackJson = prefs.getString("session_learn_stack", null)
        if (savedStackJson != null) {
            val type = object : TypeToken<MutableList<WordItem>>() {}.type
            stack = gson.fromJson(savedStackJson, type)
            currentStackIndex = prefs.getInt("session_learn_currentStackIndex", 0)
            // If the index key is missing, stackSize is used, which matches the value a freshly
            // built ring would have.
            nextWordIndex = prefs.getInt("session_learn_nextWordIndex", stackSize)
        } else {
            stack = mutableListOf()
            for (i in 0 until stackSize) {
                stack.add(if (i < nounsList.size) nounsList[i] else null)
            }
            currentStackIndex = 0
            nextWordIndex = stackSize
        }
    }

    // When the current slot holds a word, fills the text views, applies the visibility settings
    // and enables the buttons. When the current slot is null but other slots still hold words, the
    // UI is left unchanged. Only an all-null ring shows the finished message.
    private fun showCurrentWord(playAudioOnShow: Boolean = true) {
        val item = stack.getOrNull(currentStackIndex)
        val currentWord = item?.word
        val allEmpty = stack.all { it == null }

        Log.d(
            tag,
            "showCurrentWord START. Index: $currentStackIndex, Word: $currentWord, Stack All Null: $allEmpty"
        )

        if (item != null) {
            tvWord.text = item.word
            tvTranslation.text = item.translation
            tvTranslation.visibility =
                if (showTranslation) android.view.View.VISIBLE else android.view.View.GONE
            tvExampleFr.text = item.exampleFr
            tvExampleFr.visibility =
                if (showExamplesFr) android.view.View.VISIBLE else android.view.View.GONE
            tvExampleEn.text = item.exampleEn
            tvExampleEn.visibility =
                if (showExamplesEn) android.view.View.VISIBLE else android.view.View.GONE
            btnLa.isEnabled = true
            btnLe.isEnabled = true
            if (playAudioOnShow) playWordAudio(item)
        } else {
            if (stack.any { it != null }) {
                return
            }

            tvWord.text = getString(R.string.finished_set)
            tvTranslation.text = ""
            tvExampleFr.text = ""
            tvExampleEn.text = ""
            btnLa.isEnabled = false
            btnLe.isEnabled = false
        }
    }

    // Any gender other than "la" maps to the "le" button.
    private fun getButtonForGender(gender: String): Button {
        return if (gender == "la") btnLa else btnLe
    }

    // Tints the button, then restores the default tint after feedbackDelay. The restore runs in
    // lifecycleScope, so it is dropped if the activity is destroyed first.
    private fun flashButton(button: Button, flashColor: Int) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, flashColor)
        lifecycleScope.launch {
            delay(feedbackDelay)
            button.backgroundTintList =
                ContextCompat.getColorStateList(this@StartActivity, R.color.button_default)
        }
    }

    private fun checkAnswer(selectedGender: String) {
        if (sessionMode == 0) checkAnswerNewCard(selectedGender) else checkAnswerReviewCard(
            selectedGender
        )
    }

    // Buttons are disabled until the next card is shown, so one card cannot be answered twice
    // during the delay. A correct answer adds to correctCount and a wrong one resets it to 0.
    // Example: with threshold 3, the third correct answer in a row sends the word to the review
    // deck and refills its slot.
    private fun checkAnswerNewCard(selectedGender: String) {
        val item = stack.getOrNull(currentStackIndex) ?: return
        btnLa.isEnabled = false
        btnLe.isEnabled = false

        val correct = selectedGender == item.gender
        if (correct) {
            flashButton(getButtonForGender(selectedGender), R.color.button_correct)
            item.correctCount++
        } else {
            flashButton(getButtonForGender(selectedGender), R.color.button_incorrect)
            item.correctCount = 0
        }

        // The streak and score update immediately, before the feedback delay.
        handleStreakCheck(correct)

        lifecycleScope.launch {
            delay(feedbackDelay)
            // currentStackIndex cannot change during the delay because the buttons are disabled,
            // so the slot replaced is the one just answered.
            if (correct && item.correctCount >= currentSessionThreshold) {
                pushToReviewDeck(item)
                replaceWordInStack(currentStackIndex)
            }

            if (!streakUpdatedThisSession) {
                statsManager.recordPracticeSession()
                streakUpdatedThisSession = true
            }

            val currentTime = timeProvider.getCurrentTimeMillis()
            val activeTime = (currentTime - lastAnswerTime)
            statsManager.addActiveTime(activeTime)
            lastAnswerTime = currentTime
            statsManager.logAnswer()
            statsManager.save()
            // The ring is saved after each answer, so a process death loses at most the answer in
            // progress.
            saveProgress()
            moveToNextWord()
        }
    }

    // The deck entry is found by word text; if none matches, the answer is ignored. A wrong answer
    // resets the count, marks the item as failed in this session and records the word in
    // sessionFailedWords.
    internal fun checkAnswerReviewCard(selectedGender: String) {
        val item = stack.getOrNull(currentStackIndex) ?: return
        val deckItem =
            reviewWordsStack.firstOrNull { it.word.word == item.word } ?: return
        btnLa.isEnabled = false
        btnLe.isEnabled = false

        val correct = (selectedGender == item.gender)
        val wordName = item.word

        if (correct) {
            deckItem.word.correctCount++
            flashButton(getButtonForGender(selectedGender), R.color.button_correct)
        } else {
            deckItem.word.correctCount = 0
            deckItem.failedInSession = true
            sessionFailedWords.add(wordName)
            flashButton(getButtonForGender(selectedGender), R.color.button_incorrect)
        }

        handleStreakCheck(correct)

        lifecycleScope.launch {
            delay(feedbackDelay)
            // A wrong answer sets the count to 0, so reaching the threshold requires a run of
            // correct answers. A card missed during the session comes back at midnight tomorrow
            // with interval 1. Otherwise the interval goes 0→1, then doubles (1→2→4). Example:
            // interval 2 and no miss today gives interval 4, due at midnight four days ahead.
            if (deckItem.word.correctCount >= currentSessionThreshold) {
                deckItem.toReview = false
                if (deckItem.failedInSession) {
                    deckItem.reviewInterval = 1
                    val tomorrowCheck = timeProvider.getCurrentCalendar()
                    tomorrowCheck.add(Calendar.DAY_OF_YEAR, 1)
                    tomorrowCheck.set(Calendar.HOUR_OF_DAY, 0)
                    tomorrowCheck.set(Calendar.MINUTE, 0)
                    tomorrowCheck.set(Calendar.SECOND, 0)
                    tomorrowCheck.set(Calendar.MILLISECOND, 0)
                    deckItem.nextReviewDate = tomorrowCheck.timeInMillis
                } else {
                    deckItem.reviewInterval =
                        if (deckItem.reviewInterval == 0) 1 else deckItem.reviewInterval * 2
                    val futureCheck = timeProvider.getCurrentCalendar()
                    futureCheck.add(Calendar.DAY_OF_YEAR, deckItem.reviewInterval)
                    futureCheck.set(Calendar.HOUR_OF_DAY, 0)
                    futureCheck.set(Calendar.MINUTE, 0)
                    futureCheck.set(Calendar.SECOND, 0)
                    futureCheck.set(Calendar.MILLISECOND, 0)
                    deckItem.nextReviewDate = futureCheck.timeInMillis
                }
                // Clearing the slot retires the card for this session. Its ReviewItem stays in
                // reviewWordsStack with toReview false and is written to the deck by
                // saveReviewProgress.
                stack[currentStackIndex] = null
            }

            if (!streakUpdatedThisSession) {
                statsManager.recordPracticeSession()
                streakUpdatedThisSession = true
            }

            val currentTime = timeProvider.getCurrentTimeMillis()
            val activeTime = (currentTime - lastAnswerTime)
            statsManager.addActiveTime(activeTime)
            lastAnswerTime = currentTime
            statsManager.logAnswer()
            saveReviewProgress()
            statsManager.save()
            moveToNextWord()
        }
    }

    // Once nounsList is exhausted the slot becomes null, so the ring drains to empty at the end of
    // the list.
    private fun replaceWordInStack(index: Int) {
        stack[index] =
            if (nextWordIndex < nounsList.size) nounsList[nextWordIndex++] else null
    }

    // Scans the ring starting at the slot after the current one and wraps around, so the current
    // slot is checked last. Example: with stackSize 10 and current index 8, the order is 9, 0, 1 …
    // 8. If stackSize is 0 the loop does not run and the set ends.
    private fun moveToNextWord() {
        for (offset in 1..stackSize) {
            val nextIdx = (currentStackIndex + offset) % stackSize
            if (stack[nextIdx] != null) {
                currentStackIndex = nextIdx
                showCurrentWord(playAudioOnShow = false)
                return
            }
        }

        tvWord.text = getString(R.string.finished_set)
        btnLa.isEnabled = false
        btnLe.isEnabled = false
        tvTranslation.visibility = android.view.View.GONE
        tvExampleFr.visibility = android.view.View.GONE
        tvExampleEn.visibility = android.view.View.GONE

        if (sessionMode == 1) {
            saveReviewProgress()
        }
        isSessionComplete = true

        // Clear JSON data but keep scores in SharedPreferences
        val prefix = if (sessionMode == 1) "session_review_" else "session_learn_"
        // Only session keys are removed; scores, the streak, "learnedCount" and "review_deck"
        // remain.
        prefs.edit().apply {
            remove(prefix + "stack")
            remove(prefix + "stackSize")
            remove(prefix + "currentStackIndex")
            remove(prefix + "nextWordIndex")
            remove(prefix + "failedWords")
            remove(prefix + "reviewWordsStack")
            apply()
        }
    }

    // Learn-mode save after each answer, using the same keys loadProgress reads.
    private fun saveProgress() {
        if (sessionMode == 1) return // Review session words are handled by saveReviewProgress

        prefs.edit().apply {
            putString("session_learn_stack", gson.toJson(stack))
            putInt("session_learn_currentStackIndex", currentStackIndex)
            putInt("session_learn_nextWordIndex", nextWordIndex)
            apply()
        }
    }

    // The buttons are re-enabled even when sound is off. Audio is looked up as raw resource
    // "word_<n>", where n is the noun's 1-based position in nounsList (the third noun uses
    // word_3). A missing resource gives id 0 and no sound.
    private fun playWordAudio(wordItem: WordItem) {
        btnLa.isEnabled = true
        btnLe.isEnabled = true
        if (!soundEnabled) return
        val wordIndex = nounsList.indexOfFirst { it.word == wordItem.word }
        if (wordIndex == -1) return
        val resourceName = "word_${wordIndex + 1}"
        val resId = resources.getIdentifier(resourceName, "raw", packageName)
        if (resId == 0) return
        try {
            currentPlayer?.reset()
            // Returning true marks playback errors as handled, so they produce no further
            // callbacks.
            currentPlayer?.setOnErrorListener { _, _, _ -> true }
            val afd = resources.openRawResourceFd(resId)
            currentPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor can be closed once setDataSource has returned. Playback starts from
            // the prepared callback because preparation is asynchronous.
            afd.close()
            currentPlayer?.setOnPreparedListener { it.start() }
            currentPlayer?.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reads the raw HTML tutorial, falling back to a plain message if reading throws, and shows it
    // in the licences dialog layout.
    private fun showTutorialDialog(title: String, rawResId: Int) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvContent = dialogView.findViewById<TextView>(R.id.tvLicenses)


        val rawText = try {
            resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not load tutorial information."
        }

        tvContent.text = android.text.Html.fromHtml(
            rawText,
            android.text.Html.FROM_HTML_MODE_COMPACT
        )

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }

    // Merges a saved session with the deck. Items due now are added with a count of 0 and toReview
    // true. Saved session items take priority but pick up the deck's current next date and
    // interval. Only items still marked toReview enter the ring.
    private fun loadReviewDeckForSession(
        reviewStackJson: String? = null,
        failedJson: String? = null
    ) {
        val today = timeProvider.getCurrentTimeMillis()

        // 1. Fetch the Database
        val deckJson = prefs.getString("review_deck", "[]")
        val fullDeck: MutableList<ReviewItem> = gson.fromJson(
            deckJson,
            object : TypeToken<MutableList<ReviewItem>>() {}.type
        )

        // 2. Identify what is supposed to be here today
        val dueDeck = fullDeck.filter { it.nextReviewDate <= today }

        // 3. Prepare a map of "Who is in the session right now?"
// Use a LinkedHashMap so we can add words from different sources
        val sessionMap = mutableMapOf<String, ReviewItem>()

// 4. Load current session stack if we have one (rotation/pause)
        if (reviewStackJson != null) {
            // A saved list means the session is being resumed, and its items keep their in-session
            // counts and flags.
            val type = object : TypeToken<MutableList<ReviewItem>>() {}.type
            val inMemoryStack: MutableList<ReviewItem> = gson.fromJson(reviewStackJson, type)
            inMemoryStack.forEach { sessionMap[it.word.word] = it }

            if (failedJson != null) {
                sessionFailedWords.clear()
                sessionFailedWords.addAll(
                    gson.fromJson(
                        failedJson,
                        object : TypeToken<MutableSet<String>>() {}.type
                    )
                )
            }
        }

// 5. ALWAYS bring in the words that are due from the Database
        dueDeck.forEach { dbItem ->
            if (!sessionMap.containsKey(dbItem.word.word)) {
                // If not already in session, add it as a fresh due word
                dbItem.word.correctCount = 0
                dbItem.failedInSession = false
                dbItem.toReview = true
                sessionMap[dbItem.word.word] = dbItem
            } else {
                // If already in session, make sure we have the latest next-review metadata
                val existing = sessionMap[dbItem.word.word]!!
                // Keeps in-session progress while taking the schedule stored in the deck.
                existing.nextReviewDate = dbItem.nextReviewDate
                existing.reviewInterval = dbItem.reviewInterval
            }
        }

// 6. Finalize the deck for the UI
        reviewWordsStack = sessionMap.values.filter { it.toReview }.toMutableList()
        // The ring holds the same WordItem objects as reviewWordsStack. Answers look up deck
        // entries by word text, so the shuffle below need not keep the two lists in the same
        // order.
        stack = reviewWordsStack.map { it.word }.toMutableList()
        stackSize = stack.size
        // The saved index is clamped to the last slot, or to 0 for an empty ring, because the
        // number of due cards may have changed since it was saved.
        currentStackIndex = prefs.getInt("session_review_currentStackIndex", 0)
            .coerceAtMost(stack.lastIndex.coerceAtLeast(0))
        nextWordIndex = stack.size

        // Shuffles only new sessions, so a resumed session keeps its saved order.
        if (reviewStackJson == null) {
            stack.shuffle()
        }
    }

    // Adds the mastered word to the deck with interval 1, due at midnight tomorrow. The deck is
    // keyed by word text, so an existing entry for the same word is replaced rather than
    // duplicated.
    private fun pushToReviewDeck(masteredWord: WordItem) {
        val cal = timeProvider.getCurrentCalendar()
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val tomorrowTime = cal.timeInMillis
        val newItem = ReviewItem(masteredWord, tomorrowTime, 1)
        val deckJson = prefs.getString("review_deck", "[]")
        val fullDeck: MutableList<ReviewItem> =
            gson.fromJson(deckJson, object : TypeToken<MutableList<ReviewItem>>() {}.type)
        val updatedDeck = fullDeck.associateBy { it.word.word }.toMutableMap()
        updatedDeck[newItem.word.word] = newItem
        prefs.edit { putString("review_deck", gson.toJson(updatedDeck.values.toMutableList())) }
        // Incrementing "learnedCount" reduces the new-card count on the session hub.
        val currentCount = prefs.getInt("learnedCount", 0)
        prefs.edit { putInt("learnedCount", currentCount + 1) }
        statsManager.logWordMastered()
    }

    // Writes session items over the deck entries with the same word. Deck entries not in this
    // session are kept unchanged.
    private fun saveReviewProgress() {
        if (sessionMode != 1) return
        val deckJson = prefs.getString("review_deck", "[]")
        val fullDeck: MutableList<ReviewItem> =
            gson.fromJson(deckJson, object : TypeToken<MutableList<ReviewItem>>() {}.type)
        val indexMap = fullDeck.associateBy { it.word.word }.toMutableMap()
        reviewWordsStack.forEach { indexMap[it.word.word] = it }
        prefs.edit { putString("review_deck", gson.toJson(indexMap.values.toMutableList())) }
    }

    // --- Copy and Wiktionary Context Menu Options ---
    private fun showWordContextMenu(word: String) {
        // The indices of this array are the "which" values handled below.
        val options = arrayOf("Copy word", "Open in Wiktionary")

        AlertDialog.Builder(this)
            .setTitle(word)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { // Copy word
                        val clipboard =
                            getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("word", word)
                        clipboard.setPrimaryClip(clip)
                    }

                    1 -> { // Open in Wiktionary
                        // Encodes the word so accented letters and spaces form a valid page path.
                        val encodedWord = java.net.URLEncoder.encode(word, "UTF-8")
                        val url = "https://fr.wiktionary.org/wiki/$encodedWord"
                        val intent =
                            android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                }
            }
            .show()
    }

    // --- Streak Handling Logic ---
    private fun handleStreakCheck(isCorrect: Boolean) {
        // A correct answer extends and saves the streak and adds score based on its length. Popups
        // appear only at the listed milestones. Streaks of 5 to 49 also show a multiplier label:
        // 5→x2, 10→x4, 20→x8. Milestones of 50 and above show only the message.
        if (isCorrect) {
            currentStreakInRow++
            prefs.edit().putInt("persistent_current_streak", currentStreakInRow).apply()

            statsManager.addScoreBasedOnStreak(currentStreakInRow)
            statsManager.save()

            val message = when (currentStreakInRow) {
                5 -> "Good, 5 in a row!"
                10 -> "Wow! 10 in a row!"
                20 -> "Amazing, 20 in a row!"
                50 -> "Fantastic 50 in a row!"
                100 -> "Incredible 100 in a row!"
                200 -> "Epic 200 in a row!"
                500 -> "Legendary 500 in a row!"
                else -> null
            }

            val displayText = if (message != null) {
                if (currentStreakInRow in 5..49) {
                    val multiplier = when {
                        currentStreakInRow >= 20 -> "x8"
                        currentStreakInRow >= 10 -> "x4"
                        currentStreakInRow >= 5 -> "x2"
                        else -> ""
                    }
                    "$message (Score $multiplier)"
                } else {
                    message
                }
            } else null

            if (displayText != null) {
                showStreakPopup(displayText)
            }

        } else {
            // Any wrong answer resets the saved streak to 0.
            currentStreakInRow = 0
            prefs.edit().putInt("persistent_current_streak", 0).apply()
        }
    }

    // Does nothing when the popup setting is off. The popup fades in over 300 ms while sliding
    // down 100 px, stays for 2.5 s, then fades out and is hidden.
    private fun showStreakPopup(message: String) {
        if (!settingsPrefs.getBoolean("show_streak_popup", true)) return

        // Cancelling the previous job stops an earlier fade-out from hiding this new message.
        streakPopupJob?.cancel()

        tvStreakPopup.text = message
        tvStreakPopup.visibility = android.view.View.VISIBLE
        tvStreakPopup.alpha = 0f
        tvStreakPopup.translationY = -100f
        tvStreakPopup.animate().alpha(1f).translationY(0f).setDuration(300).start()

        streakPopupJob = lifecycleScope.launch {
            delay(2500)
            tvStreakPopup.animate().alpha(0f).translationY(-100f).setDuration(300)
                .withEndAction { tvStreakPopup.visibility = android.view.View.GONE }.start()
        }
    }
}
