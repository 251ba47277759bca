/*
 * Immutable record that holds a key, a BannerEventType with its string value, an image URL and alt
 * text.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.BannerEventType

data class BannerViewDTO(
    val key: String,
    val eventType: BannerEventType,
    val eventValue: String,
    val imageUrl: String,
    val altText: String
)
