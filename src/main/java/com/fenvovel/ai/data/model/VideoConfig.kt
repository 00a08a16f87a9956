/*
 * Video generation options with defaults, so a no-argument instance costs 400 and offers six
 * ratios, twelve durations, three resolutions and no public materials.
 */
package com.fenvovel.ai.data.model

data class VideoConfig(
    val pointCost: Int = 400,
    val ratios: List<String> = DEFAULT_RATIOS,
    val durations: List<Int> = DEFAULT_DURATIONS,
    val resolutions: List<String> = DEFAULT_RESOLUTIONS,
    val publicMaterials: List<String> = emptyList(),
) {
    companion object {
        val DEFAULT_RATIOS = listOf("16:9", "4:3", "1:1", "3:4", "9:16", "21:9")
        /**
         * The inclusive range 4..15 yields twelve durations: 4, 5, …, 15.
         */
        val DEFAULT_DURATIONS = (4..15).toList()
        val DEFAULT_RESOLUTIONS = listOf("480p", "720p", "1080p")
    }
}
