package com.fenvovel.ai.data.model

/**
 * 绘图记录
 */
data class ImageRecord(
    val id: Long,
    val prompt: String,
    val width: Int?,
    val height: Int?,
    val status: Int,
    val picUrl: String?,
    val errorMessage: String?
)
