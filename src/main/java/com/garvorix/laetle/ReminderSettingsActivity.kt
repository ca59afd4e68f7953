/*
 * Lets the user switch daily practice reminders on or off, pick a reminder time and choose
 * weekdays. Each choice is stored in the "reminder_prefs" preferences, and ReminderScheduler is
 * asked to schedule or cancel. onCreate binds the views, then loadPreferences restores the switch,
 * time and dayStates before setupListeners attaches the handlers. updateUIState then syncs the day
 * toggles to the switch. dayStates keeps the saved days while the switch is off, because the
 * toggles are cleared on screen. On Android 13 and later, turning reminders on goes through a
 * notification permission request, and a denial turns the switch and the stored flag back off.
 */
package com.garvorix.laetle

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

class ReminderSettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var switchEnable: MaterialSwitch
    private lateinit var btnPickTime: Button
    private lateinit var tvSelectedTime: TextView
    private lateinit var btnTutorialInfo: ImageButton

    private lateinit var dayButtons: List<ToggleButton>
    /**
     * These 09:00 defaults match the fallbacks read in loadPreferences and hold until a time is
     * saved.
     */
    private var selectedHour = 9
    private var selectedMinute = 0

    private val settingsPrefs by lazy {
        getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /**
     * Index 0 is Monday through 6 for Sunday, matching the dayButtons order and the "day_<index>"
     * keys; it keeps the saved days while the toggles show unchecked.
     */
    private val dayStates = BooleanArray(7)

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                showSnack("Permission granted. Reminders scheduled!")
                ReminderScheduler.scheduleReminder(this)
            } else {
                showSnack("Notifications permission denied. Reminders disabled.")
                // Changing the switch here also runs its change listener, which stores false,
                // clears the toggles and cancels the reminder.
                switchEnable.isChecked = false
                prefs.edit { putBoolean("enabled", false) }
                updateUIState(false)
            }
        }

    private fun showSnack(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_reminder_settings)

        // Edge-to-edge drawing places content under the system bars; padding by their insets keeps
        // the controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        prefs = getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE)

        switchEnable = findViewById(R.id.switchEnableReminders)
        btnPickTime = findViewById(R.id.btnPickTime)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)

        dayButtons = listOf(
            findViewById(R.id.tbMon),
            findViewById(R.id.tbTue),
            findViewById(R.id.tbWed),
            findViewById(R.id.tbThu),
            findViewById(R.id.tbFri),
            findViewById(R.id.tbSat),
            findViewById(R.id.tbSun)
        )

        // Restoring before any listener is attached means setting the switch here schedules
        // nothing and shows no snackbar.
        loadPreferences()
        setupListeners()

        // Applies the loaded dayStates to the toggles, or clears them if reminders are off.
        updateUIState(switchEnable.isChecked)

        btnTutorialInfo.setOnClickListener {
            showTutorialDialog(
                "Notification Settings Tutorial",
                R.raw.tutorial_notifications
            )
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setupListeners() {
        switchEnable.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("enabled", isChecked) }
            // When turning on, updateUIState restores each saved day, and every toggle that
            // changes re-enters its own listener, which writes the same value and calls
            // scheduleReminder before checkAndSchedule runs.
            updateUIState(isChecked)

            if (isChecked) {
                checkAndSchedule()
            } else {
                ReminderScheduler.cancelReminder(this)
                showSnack("Reminders disabled")
            }
        }

        btnPickTime.setOnClickListener {
            if (!switchEnable.isChecked) {
                showSnack("Enable Daily Practice Reminders first!")
                return@setOnClickListener
            }

            // The last argument selects a 24-hour picker, preset to the current selection.
            val timePicker = TimePickerDialog(this, { _, hourOfDay, minute ->
                selectedHour = hourOfDay
                selectedMinute = minute
                updateTimeDisplay()
                prefs.edit { putInt("hour", hourOfDay).putInt("minute", minute) }

                if (switchEnable.isChecked) {
                    ReminderScheduler.scheduleReminder(this)
                }
            }, selectedHour, selectedMinute, true)

            timePicker.show()
        }

        dayButtons.forEachIndexed { index, btn ->
            btn.setOnCheckedChangeListener { _, isChecked ->
                if (!switchEnable.isChecked) {
                    // Undoes a tap so the day stays unchecked while reminders are off; an uncheck
                    // here comes from turning reminders off and stands.
                    if (isChecked) {
                        btn.isChecked = false
                        showSnack("Enable Daily Practice Reminders first!")
                    }
                    return@setOnCheckedChangeListener
                }

                // Only reached while reminders are on, so dayStates changes only through user
                // choices made then.
                dayStates[index] = isChecked
                prefs.edit { putBoolean("day_$index", isChecked) }

                if (switchEnable.isChecked) {
                    ReminderScheduler.scheduleReminder(this)
                }
            }
        }
    }

    private fun updateUIState(isEnabled: Boolean) {
        // Dim the controls when inactive; they stay clickable so the hint can still be shown
        btnPickTime.alpha = if (isEnabled) 1.0f else 0.5f
        tvSelectedTime.alpha = if (isEnabled) 1.0f else 0.5f

        if (isEnabled) {
            // Restore days on re-enable
            dayButtons.forEachIndexed { index, btn ->
                btn.isChecked = dayStates[index]
            }
        } else {
            // Uncheck days visually when master switch turns off; dayStates keeps the saved days
            dayButtons.forEach { btn ->
                btn.isChecked = false
            }
        }
    }

    private fun loadPreferences() {
        switchEnable.isChecked = prefs.getBoolean("enabled", false)
        selectedHour = prefs.getInt("hour", 9)
        selectedMinute = prefs.getInt("minute", 0)

        // Reads keys "day_0" to "day_6"; a missing key counts as an unselected day.
        for (i in dayButtons.indices) {
            dayStates[i] = prefs.getBoolean("day_$i", false)
        }
        updateTimeDisplay()
    }

    private fun updateTimeDisplay() {
        // Zero-padded 24-hour form; for example, hour 7 and minute 5 give "07:05".
        val timeString = String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute)
        tvSelectedTime.text = getString(R.string.reminder_time_format, timeString)
    }

    private fun checkAndSchedule() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so earlier
        // versions schedule at once; on newer ones scheduling waits for the launcher callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            ReminderScheduler.scheduleReminder(this)
            showSnack("Reminders enabled and scheduled!")
        }
    }

    private fun showTutorialDialog(title: String, rawResId: Int) {
        // Reuses the licenses dialog layout and its text view to show the tutorial.
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvLicenses = dialogView.findViewById<TextView>(R.id.tvLicenses)

        // Any failure reading the raw resource becomes a message naming the title and resource id,
        // so the dialog still opens.
        val content = try {
            resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not load tutorial information for $title. (Resource $rawResId is missing in R.raw)"
        }

        // The resource text is parsed as HTML, so tutorial files can carry markup.
        tvLicenses.text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show()
    }
}
