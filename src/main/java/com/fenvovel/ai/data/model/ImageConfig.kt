/*
 * Drawing settings with a default point cost and aspect-ratio list.
 */
package com.fenvovel.ai.data.model

/**
 * 绘图配置
 */
data class ImageConfig(
    val pointCost: Int = 100,
    val ratios: List<String> = DEFAULT_RATIOS
) {
    /**
     * Ratios run from widest to tallest.
     */
    companion object {
        /** 标准图片比例。 */
        val DEFAULT_RATIOS = listOf("21:9", "16:9", "4:3", "1:1", "3:4", "9:16")
    }
}
