/*
 * Immutable holder pairing a product id with a plan id.
 */
package com.dormetro.android.data

data class SubscriptionsProductDTO(
        val productId: String,
        val planId: String
)
