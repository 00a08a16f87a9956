/*
 * Describes a music generation request; only generateMode and prompt are required, and every other
 * field defaults to null.
 */
package com.fenvovel.ai.data.network.dto

data class MusicGenerateRequest(
    val generateMode: Int,
    val prompt: String,
    val title: String? = null,
    val tags: List<String>? = null,
    val voiceGender: String? = null,
    val makeInstrumental: Boolean? = null,
    val styleWeight: Double? = null,
    val creativity: Double? = null,
    val conversationId: Long? = null,
)
