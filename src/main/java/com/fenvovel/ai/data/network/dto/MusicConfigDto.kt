/*
 * Holds a point cost and model name for music generation, both nullable.
 */
package com.fenvovel.ai.data.network.dto

data class MusicConfigDto(
    val pointCost: Int?,
    val model: String?,
)
