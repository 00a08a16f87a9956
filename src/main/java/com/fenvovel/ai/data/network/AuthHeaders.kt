/*
 * Adds the "Bearer " prefix to a token for the Authorization header.
 */
package com.fenvovel.ai.data.network

internal object AuthHeaders {
    /**
     * A null or blank token gives null so the caller can omit the header; a value already starting
     * with "Bearer " in any case is returned unchanged, so it is never prefixed twice.
     */
    fun authorizationValue(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
    }
}
