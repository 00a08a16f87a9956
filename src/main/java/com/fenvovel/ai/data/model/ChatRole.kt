package com.fenvovel.ai.data.model

/**
 * AI 聊天角色
 */
data class ChatRole(
    val id: Long,
    val name: String,
    val avatar: String?,
    val category: String?,
    val description: String?,
    val sort: Int
) {
    /**
     * 返回显示用的带品牌前缀名称
     */
    val displayName: String get() = "锦囊AI「$name」"

}
