/*
 * Defines the source for the project list and the chat-history list.
 */
package com.fenvovel.ai.data.mock

interface ProjectRepository {
    fun getProjects(): List<Project>
    fun getChatHistories(): List<ChatHistory>
}
