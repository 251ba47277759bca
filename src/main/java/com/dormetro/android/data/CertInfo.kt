package com.dormetro.android.data

import java.io.Serializable

/**
 * An identity-check record of a user; only carried in lists by the responses.
 */
data class CertInfo(
    var type: String? = null,
    var createOn: Long? = null
) : Serializable
