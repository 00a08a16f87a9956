/*
 * Supplies fixed project and chat-history lists from a stateless singleton.
 */
package com.fenvovel.ai.data.mock

object MockProjectRepository : ProjectRepository {

    override fun getProjects(): List<Project> {
        return listOf(
            Project("p1", "张三"),
            Project("p2", "李四"),
            Project("p3", "'AI")
        )
    }

    /**
     * History titles are stored already shortened, with the ellipsis included, so nothing trims
     * them here.
     */
    override fun getChatHistories(): List<ChatHistory> {
        return listOf(
            ChatHistory("h1", "私下分享商业机会与文案分析"),
            ChatHistory("h2", "请根据我的这张图片，要做一…"),
            ChatHistory("h3", "客户成交分析与策略建议")
        )
    }
}
