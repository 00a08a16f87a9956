/*
 * Holds one video record as read from the network layer.
 */
package com.fenvovel.ai.data.network.dto

/**
 * All twelve fields are nullable with no defaults, so each must be passed explicitly and readers
 * must handle null for any of them.
 */
data class VideoRecordDto(
    val id: Long?,
    val prompt: String?,
    val mode: String?,
    val status: Int?,
    val videoUrl: String?,
    val coverUrl: String?,
    val ratio: String?,
    val duration: Int?,
    val resolution: String?,
    val errorMessage: String?,
    val finishTime: String?,
    val createTime: String?
)
