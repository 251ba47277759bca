/*
 * Immutable value pairing a key with a category; two instances are equal when both fields match.
 */
package com.dormetro.android.data

data class BannerEventLogDTO(
    val key: String,
    val category: String
)
