package app.base

import androidx.fragment.app.DialogFragment

/** Base of the app's full dialogs (identity check, subscription, image button dialog). */
abstract class BaseFragment2 : DialogFragment() {
    /**
     * These do nothing by default; dialogs override them to drop views or entries.
     */
    open fun clearViews() {}

    open fun clearEntries() {}
}
