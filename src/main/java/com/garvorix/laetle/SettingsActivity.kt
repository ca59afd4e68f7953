/*
 * Shows a settings screen that loads saved preferences into text fields, switches and theme radio
 * buttons, then writes each change straight back. Thresholds and content switches go to the
 * "progress" SharedPreferences file; audio, streak popup, tutorial and night mode go to
 * "settings". onCreate binds the views and calls loadSettings before setupListeners, so filling
 * the controls cannot trigger a save or a snackbar. The tutorial, licences and privacy dialogs all
 * reuse one layout and show HTML read from raw resources.
 */
package com.garvorix.laetle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar

class SettingsActivity : AppCompatActivity() {

    /**
     * Lazy, so getSharedPreferences runs on first use inside onCreate, when the Activity already
     * has a context, rather than at construction.
     */
    private val progressPrefs by lazy { getSharedPreferences("progress", Context.MODE_PRIVATE) }
    private val settingsPrefs by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }

    private lateinit var etLearnThreshold: EditText
    private lateinit var etReviewThreshold: EditText
    private lateinit var cbShowTranslation: MaterialSwitch
    private lateinit var cbShowExamplesFr: MaterialSwitch
    private lateinit var cbShowExamplesEn: MaterialSwitch
    private lateinit var cbEnableAudio: MaterialSwitch
    private lateinit var cbShowStreakPopup: MaterialSwitch
    private lateinit var cbEnableTutorial: MaterialSwitch
    private lateinit var rgTheme: RadioGroup
    private lateinit var rbLight: RadioButton
    private lateinit var rbDark: RadioButton
    private lateinit var rbSystem: RadioButton
    private lateinit var btnReminderSettings: Button
    private lateinit var btnLicenses: Button
    private lateinit var btnPrivacyPolicy: Button
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var btnRewatchTutorial: Button

    /**
     * Together with the next two fields, this is state read and updated only by showSnack to limit
     * how often snackbars appear.
     */
    private var currentSnackbar: Snackbar? = null
    private var lastSnackTime = 0L
    /**
     * Set by onUserInteraction and cleared after each snackbar, so snackbars follow user input and
     * not programmatic changes.
     */
    private var userInteracting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // Padding the root by the system bar insets keeps content clear of the status and
        // navigation bars after enableEdgeToEdge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Keeps the keyboard closed on entry even though the threshold EditTexts can take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        etLearnThreshold = findViewById(R.id.etLearnThreshold)
        etReviewThreshold = findViewById(R.id.etReviewThreshold)
        cbShowTranslation = findViewById(R.id.cbShowTranslation)
        cbShowExamplesFr = findViewById(R.id.cbShowExamplesFr)
        cbShowExamplesEn = findViewById(R.id.cbShowExamplesEn)
        cbEnableAudio = findViewById(R.id.cbEnableAudio)
        cbShowStreakPopup = findViewById(R.id.cbShowStreakPopup)
        cbEnableTutorial = findViewById(R.id.cbEnableTutorial)
        rgTheme = findViewById(R.id.rgTheme)
        rbLight = findViewById(R.id.rbLight)
        rbDark = findViewById(R.id.rbDark)
        rbSystem = findViewById(R.id.rbSystem)
        btnReminderSettings = findViewById(R.id.btnReminderSettings)
        btnLicenses = findViewById(R.id.btnLicenses)
        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        btnRewatchTutorial = findViewById(R.id.btnRewatchTutorial)

        // Must run before setupListeners: the setText and isChecked calls here happen while no
        // listeners are attached, so nothing is written back.
        loadSettings()
        setupListeners()

        btnTutorialInfo.setOnClickListener {
            showTutorialDialog("Settings Screen Tutorial", R.raw.tutorial_settings)
        }

        // Called last so no field is left focused after the views are populated.
        clearFocusAndHideKeyboard()
    }

    /**
     * The framework calls this for touches, keys and trackball events on this Activity, arming the
     * next snackbar.
     */
    override fun onUserInteraction() {
        userInteracting = true
    }


    /**
     * Shows a custom Snackbar with a cooldown.
     */
    private fun showSnack(msg: String) {
        // Three gates apply in order: no interaction since the last snackbar, one still shown, or
        // under 1500 ms since the last one. lastSnackTime starts at 0, so the first call passes
        // the cooldown. For example, an edit at t=0 shows a snackbar, and an edit at t=1000
        // returns without one.
        val now = System.currentTimeMillis()
        
        // Only show if the user has interacted since the last snackbar
        if (!userInteracting) {
            return
        }
        
        // Prevent spawning if one is on screen
        if (currentSnackbar?.isShown == true) {
            return
        }
        
        // Prevent rapid spawning if settings are toggled repeatedly (Cooldown)
        if (now - lastSnackTime < 1500L) {
            return
        }
        
        // Prefer the root layout, fall back to the content view
        val rootLayout = findViewById<View>(R.id.rootLayout) ?: findViewById(android.R.id.content)

        // The width and margin changes below widen the snackbar to the full parent width.
        val snackbar = Snackbar.make(rootLayout, msg, Snackbar.LENGTH_SHORT)
        
        // Stretch the snackbar full-width via layout params modification
        val params = snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.marginStart = 0
            params.marginEnd = 0
        }
        snackbar.view.layoutParams = params

        currentSnackbar = snackbar
        snackbar.show()
        
        lastSnackTime = now
        // Clearing the flag means the next snackbar needs fresh user input, whatever the cooldown.
        userInteracting = false
    }

    private fun setupListeners() {
        etLearnThreshold.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only positive integers are saved. Empty text, "0", negatives, non-digits and
                // values beyond Int range (toIntOrNull gives null) leave the stored threshold
                // unchanged. Typing "12" fires with "1" and then "12", saving both, and the
                // cooldown suppresses the second snackbar.
                val value = s.toString().toIntOrNull()
                if (value != null && value > 0) {
                    progressPrefs.edit { putInt("learn_threshold", value) }
                    showSnack("Settings updated")
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Same rules as the learn threshold, stored under review_threshold.
        etReviewThreshold.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString().toIntOrNull()
                if (value != null && value > 0) {
                    progressPrefs.edit { putInt("review_threshold", value) }
                    showSnack("Settings updated")
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The switches save immediately without calling showSnack, so only threshold edits show
        // "Settings updated".
        cbShowTranslation.setOnCheckedChangeListener { _, isChecked ->
            progressPrefs.edit { putBoolean("show_translation", isChecked) }
        }
        cbShowExamplesFr.setOnCheckedChangeListener { _, isChecked ->
            progressPrefs.edit { putBoolean("show_examples_fr", isChecked) }
        }
        cbShowExamplesEn.setOnCheckedChangeListener { _, isChecked ->
            progressPrefs.edit { putBoolean("show_examples_en", isChecked) }
        }
        cbEnableAudio.setOnCheckedChangeListener { _, isChecked ->
            settingsPrefs.edit { putBoolean("enable_audio", isChecked) }
        }
        cbShowStreakPopup.setOnCheckedChangeListener { _, isChecked ->
            settingsPrefs.edit { putBoolean("show_streak_popup", isChecked) }
        }

        cbEnableTutorial.setOnCheckedChangeListener { _, isChecked ->
            settingsPrefs.edit { putBoolean("enable_tutorial", isChecked) }
        }

        btnRewatchTutorial.setOnClickListener {
            // Reopens the tutorial through TutorialManager, separate from the enable_tutorial
            // switch.
            TutorialManager.showTutorialDialog(this)
        }

        // Any id other than light or dark maps to follow-system. The mode is saved before
        // setDefaultNightMode applies it app-wide, so if the Activity is recreated, loadSettings
        // reads the new value.
        rgTheme.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.rbLight -> AppCompatDelegate.MODE_NIGHT_NO
                R.id.rbDark -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            settingsPrefs.edit { putInt("night_mode", mode) }
            AppCompatDelegate.setDefaultNightMode(mode)
        }

        btnReminderSettings.setOnClickListener {
            startActivity(Intent(this, ReminderSettingsActivity::class.java))
        }

        btnLicenses.setOnClickListener {
            showLicensesDialog()
        }

        btnPrivacyPolicy.setOnClickListener {
            showPrivacyPolicyDialog()
        }
    }

    private fun loadSettings() {
        // Defaults are 3 for learn and 2 for review when nothing is saved. toString gives the text
        // that the watchers later parse back.
        etLearnThreshold.setText(progressPrefs.getInt("learn_threshold", 3).toString())
        etReviewThreshold.setText(progressPrefs.getInt("review_threshold", 2).toString())
        cbShowTranslation.isChecked = progressPrefs.getBoolean("show_translation", true)
        cbShowExamplesFr.isChecked = progressPrefs.getBoolean("show_examples_fr", true)
        cbShowExamplesEn.isChecked = progressPrefs.getBoolean("show_examples_en", true)
        cbEnableAudio.isChecked = settingsPrefs.getBoolean("enable_audio", true)
        cbShowStreakPopup.isChecked = settingsPrefs.getBoolean("show_streak_popup", true)
        cbEnableTutorial.isChecked = settingsPrefs.getBoolean("enable_tutorial", true)

        // With no saved mode, and with any other unrecognised stored value, the system option is
        // checked.
        when (settingsPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            AppCompatDelegate.MODE_NIGHT_NO -> rbLight.isChecked = true
            AppCompatDelegate.MODE_NIGHT_YES -> rbDark.isChecked = true
            else -> rbSystem.isChecked = true
        }
    }

    /**
     * Reuses the licences layout and its tvLicenses view as a generic HTML text holder.
     */
    private fun showTutorialDialog(title: String, rawResId: Int) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvContent = dialogView.findViewById<TextView>(R.id.tvLicenses)

        // Any failure to open or read the resource becomes a readable message, so the dialog still
        // opens.
        val content = try {
            resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not load tutorial information for $title. (Resource $rawResId is missing in R.raw)"
        }

        // FROM_HTML_MODE_COMPACT renders the raw file as HTML, so the resource is expected to hold
        // markup rather than plain text.
        tvContent.text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Same pattern as showTutorialDialog, but always reads R.raw.licenses and enables link clicks.
     */
    private fun showLicensesDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvLicenses = dialogView.findViewById<TextView>(R.id.tvLicenses)

        val licensesText = try {
            resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not load license information."
        }

        tvLicenses.text = Html.fromHtml(
            licensesText,
            Html.FROM_HTML_MODE_COMPACT
        )
        // LinkMovementMethod makes the HTML anchors in the text respond to taps.
        tvLicenses.movementMethod = LinkMovementMethod.getInstance()

        AlertDialog.Builder(this)
            .setTitle("Licenses & Attribution")
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Identical flow to showLicensesDialog, reading R.raw.privacy_policy instead.
     */
    private fun showPrivacyPolicyDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvLicenses = dialogView.findViewById<TextView>(R.id.tvLicenses)

        val privacyText = try {
            resources.openRawResource(R.raw.privacy_policy).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not load Privacy Policy."
        }

        tvLicenses.text = Html.fromHtml(
            privacyText,
            Html.FROM_HTML_MODE_COMPACT
        )
        tvLicenses.movementMethod = LinkMovementMethod.getInstance()

        AlertDialog.Builder(this)
            .setTitle("Privacy Policy")
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Clears the learn field's focus, hides the keyboard using whichever view still holds focus,
     * and then asks the content root to take focus. If currentFocus is null, no keyboard call is
     * made.
     */
    private fun clearFocusAndHideKeyboard() {
        etLearnThreshold.clearFocus()
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        findViewById<View>(android.R.id.content).requestFocus()
    }
}
