/*
 * Image quality levels, each pairing a lowercase value with a label.
 */
package com.fenvovel.ai.data.model

/**
 * 图片质量
 */
enum class ImageQuality(val value: String, val label: String) {
    STANDARD("standard", "标准"),
    HD("hd", "高清")
}
