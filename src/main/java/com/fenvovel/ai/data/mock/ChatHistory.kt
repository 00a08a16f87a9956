package com.fenvovel.ai.data.mock

/** 侧边栏中的历史会话 */
data class ChatHistory(
    val id: String,
    val title: String
)
