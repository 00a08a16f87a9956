package com.fenvovel.ai.data.network.dto

/** 绘图前端配置。 */
data class ImageConfigDto(
    val pointCost: Int?,
    val defaultModelId: Long?,
    // 支持的画面比例
    val ratios: List<String>?
)
