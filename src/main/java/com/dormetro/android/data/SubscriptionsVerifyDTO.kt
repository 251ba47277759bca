/*
 * Immutable holder for a package name, product id and purchase token.
 */
package com.dormetro.android.data

data class SubscriptionsVerifyDTO(
        val packageName: String,
        val productId: String,
        val purchaseToken: String
)
