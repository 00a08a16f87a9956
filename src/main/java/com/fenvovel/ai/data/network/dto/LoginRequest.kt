/*
 * Carries a mobile number and password as a login request body.
 */
package com.fenvovel.ai.data.network.dto

data class LoginRequest(
    val mobile: String,
    val password: String,
)
