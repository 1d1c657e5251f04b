/*
 * Decodes the admin user-list reply, where a missing users key yields an empty list.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResp(val users: List<AdminUser> = emptyList())
