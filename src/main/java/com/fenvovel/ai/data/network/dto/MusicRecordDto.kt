/*
 * Carries one music record from the network, holding text, media URLs, numeric status and mode
 * codes, tags, duration and error text.
 */
package com.fenvovel.ai.data.network.dto

/**
 * Every field is nullable and has no default, so every field must be passed and null-checked
 * before use.
 */
data class MusicRecordDto(
    val id: Long?,
    val title: String?,
    val lyric: String?,
    val imageUrl: String?,
    val audioUrl: String?,
    val videoUrl: String?,
    val status: Int?,
    val generateMode: Int?,
    val description: String?,
    val tags: List<String>?,
    val duration: Double?,
    val errorMessage: String?,
    val createTime: String?,
)
