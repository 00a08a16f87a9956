/*
 * Turns backend asset URLs into absolute URLs on the API origin and classifies video URLs by their
 * text. The origin keeps only scheme, host and port from the configured base URL. Absolute URLs
 * pass through, relative ones are joined to the origin, and loopback hosts in the result are then
 * replaced by the origin.
 */
package com.fenvovel.ai.data.network

import com.fenvovel.ai.BuildConfig
import java.net.URI

/**
 * Normalizes asset URLs returned by the backend.
 *
 * Relative paths are resolved against the API origin, and localhost / 127.0.0.1
 * hosts are rewritten to the API origin.
 */
object MediaUrlResolver {
    fun resolve(
        url: String?,
        apiBaseUrl: String = BuildConfig.API_BASE_URL,
    ): String? {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return null

        val apiOrigin = apiOriginOf(apiBaseUrl)
        val resolved = when {
            raw.startsWith("http://", ignoreCase = true) ||
                raw.startsWith("https://", ignoreCase = true) -> raw
            // Paths without a leading slash get one, so "img/a.png" becomes origin + "/img/a.png".
            raw.startsWith("/") -> apiOrigin + raw
            else -> apiOrigin + "/" + raw
        }

        return rewriteLocalHost(resolved, apiOrigin)
    }

    private fun apiOriginOf(apiBaseUrl: String): String {
        val baseUri = URI(apiBaseUrl.trimEnd('/'))
        // URI.port is -1 when no port is given, so no colon is added. A base with port 8443 and
        // path "/app/" yields only scheme, host and ":8443".
        val port = if (baseUri.port > 0) ":${baseUri.port}" else ""
        return "${baseUri.scheme}://${baseUri.host}$port"
    }

    /**
     * Matching is case-insensitive and covers an optional port. It runs after resolution, so
     * absolute loopback URLs are rewritten too, keeping their path.
     */
    private fun rewriteLocalHost(
        url: String,
        apiOrigin: String,
    ): String = url
        .replace(Regex("""(?i)https?://127\.0\.0\.1(?::\d+)?"""), apiOrigin)
        .replace(Regex("""(?i)https?://localhost(?::\d+)?"""), apiOrigin)

    fun isVideoUrl(url: String): Boolean {
        // The check is purely textual and case-insensitive: a known extension at the very end, or
        // a "/video/" segment anywhere.
        val lower = url.lowercase()
        return lower.endsWith(".mp4") ||
            lower.endsWith(".mov") ||
            lower.endsWith(".webm") ||
            lower.endsWith(".qt") ||
            lower.contains("/video/")
    }
}
