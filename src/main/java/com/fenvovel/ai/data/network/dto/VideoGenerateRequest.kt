/*
 * Carries the settings for one video generation request.
 */
package com.fenvovel.ai.data.network.dto

/**
 * Prompt, mode, ratio, duration, resolution and bgm must always be given, while the five nullable
 * fields default to null and may be left out.
 */
data class VideoGenerateRequest(
    val prompt: String,
    val mode: String,
    val ratio: String,
    val duration: Int,
    val resolution: String,
    val bgm: Boolean,
    val firstFrameUrl: String? = null,
    val lastFrameUrl: String? = null,
    val referenceImageUrls: List<String>? = null,
    val referenceVideoUrls: List<String>? = null,
    val conversationId: Long? = null,
)
