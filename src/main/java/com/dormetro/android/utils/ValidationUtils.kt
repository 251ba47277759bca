package com.dormetro.android.utils

import android.util.Patterns

/** Checks of what the user types. */
object ValidationUtils {
    /**
     * Null, empty or blank text is rejected before the e-mail pattern is tried.
     */
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
