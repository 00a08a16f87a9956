/*
 * Holds one music track's data; generateMode is an Int? code of the kind MusicMode.fromValue
 * accepts, and nullable fields may be absent.
 */
package com.fenvovel.ai.data.model

data class MusicRecord(
    val id: Long,
    val title: String,
    val lyric: String?,
    val imageUrl: String?,
    val audioUrl: String?,
    val status: Int,
    val generateMode: Int?,
    val description: String?,
    val tags: List<String>?,
    val duration: Double?,
    val errorMessage: String?,
)
