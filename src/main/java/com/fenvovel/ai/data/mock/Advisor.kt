/*
 * Holds an advisor's id, name, slogan and avatar drawable resource id.
 */
package com.fenvovel.ai.data.mock

data class Advisor(
    val id: String,
    val name: String,
    val slogan: String,
    val avatarRes: Int
)
