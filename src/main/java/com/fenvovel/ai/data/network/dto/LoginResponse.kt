/*
 * Holds a login result: an optional user id plus access and refresh tokens.
 */
package com.fenvovel.ai.data.network.dto

data class LoginResponse(
    val userId: Long?,
    val accessToken: String,
    val refreshToken: String,
)
