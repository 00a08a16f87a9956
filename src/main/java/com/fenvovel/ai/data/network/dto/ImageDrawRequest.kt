package com.fenvovel.ai.data.network.dto

/**
 * 绘图提交请求。
 * conversationId 与 referImageUrl 可选。
 */
data class ImageDrawRequest(
    val prompt: String,
    val ratio: String,
    val quality: String,
    val conversationId: Long? = null,
    val referImageUrl: String? = null
)
