/*
 * Holds one video job; mode stores a string key comparable with VideoMode.value.
 */
package com.fenvovel.ai.data.model

data class VideoRecord(
    val id: Long,
    val prompt: String,
    val mode: String?,
    val status: Int,
    val videoUrl: String?,
    val coverUrl: String?,
    val ratio: String?,
    val duration: Int?,
    val resolution: String?,
    val errorMessage: String?
)
