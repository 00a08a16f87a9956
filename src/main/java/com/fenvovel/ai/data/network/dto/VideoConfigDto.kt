/*
 * Lists video options, namely point cost, ratios, durations, resolutions and public materials, all
 * of them nullable.
 */
package com.fenvovel.ai.data.network.dto

data class VideoConfigDto(
    val pointCost: Int?,
    val ratios: List<String>?,
    val durations: List<Int>?,
    val resolutions: List<String>?,
    val publicMaterials: List<String>?,
)
