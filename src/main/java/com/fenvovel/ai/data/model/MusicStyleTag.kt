/*
 * Pairs a display label with the style value it stands for; PRESETS supplies the fixed choices.
 */
package com.fenvovel.ai.data.model

data class MusicStyleTag(val label: String, val value: String) {
    companion object {
        /**
         * Twelve presets in display order; values are lowercase English terms, some containing a
         * space or hyphen such as "light music" and "hip-hop".
         */
        val PRESETS = listOf(
            MusicStyleTag("流行", "pop"),
            MusicStyleTag("摇滚", "rock"),
            MusicStyleTag("爵士", "jazz"),
            MusicStyleTag("轻音乐", "light music"),
            MusicStyleTag("古典", "classical"),
            MusicStyleTag("电子", "electronic"),
            MusicStyleTag("民谣", "folk"),
            MusicStyleTag("嘻哈", "hip-hop"),
            MusicStyleTag("乡村", "country"),
            MusicStyleTag("蓝调", "blues"),
            MusicStyleTag("金属", "metal"),
            MusicStyleTag("朋克", "punk"),
        )
    }
}
