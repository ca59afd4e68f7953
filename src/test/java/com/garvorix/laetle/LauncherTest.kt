/*
 * Checks that the launcher's three buttons start the hub, settings and statistics screens. It also
 * checks that the night mode chosen in settings is applied again when the launcher is next
 * created.
 */
package com.garvorix.laetle

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest : ScreenTest() {

    @Test
    fun buttonsOpenTheHubTheSettingsAndTheStatistics() {
        val main = launcher()
        open(main, R.id.btnStart, SessionActivity::class.java)
        open(main, R.id.btnSettings, SettingsActivity::class.java)
        open(main, R.id.btnStats, StatisticsActivity::class.java)
    }

    @Test
    fun themeChosenInSettingsIsInForceAfterARestart() {
        val settings = open(launcher(), R.id.btnSettings, SettingsActivity::class.java).get()
        // Choosing the dark option must leave MODE_NIGHT_YES in the settings preferences that
        // MainActivity reads.
        settings.findViewById<android.view.View>(R.id.rbDark).performClick()
        // A new process starts with the default mode until the launcher applies the saved one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Its onCreate reads night_mode and sets it as the default.
        launcher()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
