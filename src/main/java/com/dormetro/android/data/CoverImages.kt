package com.dormetro.android.data

/**
 * The user's cover image file names, stored as JSON in AppPref.
 */
data class CoverImages(
    var coverImages: List<String>? = null
)
