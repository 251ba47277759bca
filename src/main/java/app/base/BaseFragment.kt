package app.base

import androidx.fragment.app.Fragment

/**
 * Base of the app's screens hosted in an activity. Subclasses clear the views they cached when their view is
 * destroyed; the three hooks are the names they use for it.
 */
abstract class BaseFragment : Fragment() {
    /**
     * All three do nothing here; a subclass overrides the name it uses.
     */
    open fun clearViews() {}

    open fun clearCachedViews() {}

    open fun clearViewCache() {}
}
