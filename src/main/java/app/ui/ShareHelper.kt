package app.ui

import android.app.Activity
import android.content.Intent

/** Hands text to another app through the system share sheet. */
object ShareHelper {
    @JvmStatic
    fun shareText(activity: Activity, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // A chooser with no title, so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
