/*
 * Serializable invite; all fields are nullable and default to null, allowing empty construction.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.InviteState

import java.io.Serializable

data class Invite(
    var id: Long? = null,
    var code: String? = null,
    var expireOn: Long? = null,
    var state: InviteState? = null,
) : Serializable
