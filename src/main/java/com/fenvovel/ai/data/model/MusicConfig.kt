package com.fenvovel.ai.data.model

/**
 * AI 作曲配置
 */
data class MusicConfig(
    val pointCost: Int = 100,
    val model: String? = null
)
