/*
 * Three panel states, with NONE meaning neither STYLE nor SETTINGS is selected.
 */
package com.fenvovel.ai.ui.music

enum class MusicPanel { NONE, STYLE, SETTINGS }
