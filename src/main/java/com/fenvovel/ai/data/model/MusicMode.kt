/*
 * Maps integer mode codes to labelled music generation modes.
 */
package com.fenvovel.ai.data.model

enum class MusicMode(val value: Int, val label: String) {
    SIMPLE(1, "简单模式"),
    CUSTOM(2, "自定义");

    companion object {
        /**
         * Null or unmatched codes, such as 3, fall back to SIMPLE.
         */
        fun fromValue(value: Int?) = entries.find { it.value == value } ?: SIMPLE
    }
}
