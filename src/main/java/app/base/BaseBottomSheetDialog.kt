package app.base

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Base of the app's bottom sheets (pickers, option lists). */
abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * These hooks do nothing; a subclass overrides the ones it needs.
     */
    open fun clearCache() {}

    open fun clearEntries() {}
}
