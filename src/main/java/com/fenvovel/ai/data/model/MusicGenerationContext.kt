/*
 * Holds a music generation request and renders it as one line of labelled parts joined by
 * full-width semicolons.
 */
package com.fenvovel.ai.data.model

data class MusicGenerationContext(
    val songTitle: String?,
    val prompt: String,
    val mode: MusicMode,
    val tags: List<String>
) {
    fun toMetadataText(): String {
        val parts = mutableListOf<String>()
        parts += "生成模式：${mode.label}"
        // Null or blank titles are left out.
        songTitle?.takeIf(String::isNotBlank)?.let { parts += "歌曲标题：$it" }
        // Only the first tag is shown, matched to presets case-insensitively; an empty tag list
        // adds no style part.
        tags.firstOrNull()?.let { tag ->
            // Prefer the preset's label; fall back to the raw tag
            val readableTag = MusicStyleTag.PRESETS
                .firstOrNull { item -> item.value.equals(tag, ignoreCase = true) }
                ?.label
                ?: tag
            parts += "音乐风格：$readableTag"
        }
        return parts.joinToString("；")
    }
}
