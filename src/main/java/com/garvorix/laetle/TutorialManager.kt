/*
 * Shows a tutorial popup whose text is a raw HTML resource with tappable links, closed by the
 * layout's own button.
 */
package com.garvorix.laetle

import android.app.Activity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The app's tutorial popup, which Settings offers to show again.
 */
object TutorialManager {

    fun showTutorialDialog(activity: Activity) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_tutorial_popup, null)
        val tvLink = dialogView.findViewById<TextView>(R.id.tvTutorialLink)
        val html = activity.resources.openRawResource(R.raw.tutorial_link)
            .bufferedReader().use { it.readText() }
        tvLink.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        // Lets the links in the text open when tapped.
        tvLink.movementMethod = LinkMovementMethod.getInstance()

        // The dialog is created before the close button is wired, because the listener needs the
        // dialog to dismiss it; the builder adds no buttons of its own.
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        dialogView.findViewById<Button>(R.id.btnCloseTutorial).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
