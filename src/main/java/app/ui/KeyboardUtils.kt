/*
 * Raises and lowers the soft keyboard through the view's InputMethodManager. The short aliases and
 * the View extensions all route to the same two methods.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Shows and hides the soft keyboard for a view. */
object KeyboardUtils {
    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        // The view takes focus first because the input method only shows for a focused view.
        // SHOW_IMPLICIT marks the request as implicit rather than forced.
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        // Hiding goes by the view's window token, so any view in that window serves. Flags 0 set
        // no condition on hiding.
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun show(view: View) = showKeyboard(view)

    @JvmStatic
    fun hide(view: View) = hideKeyboard(view)

    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

fun View.showKeyboard() = KeyboardUtils.showKeyboard(this)

fun View.hideKeyboard() = KeyboardUtils.hideKeyboard(this)
