/*
 * Exercises HomeScreen's chat against StubBackend, whose replies the test rebuilds exactly with
 * reply. Each test starts from a reset account. Most tests either log in through the form or store
 * a token and conversations through the app's chat repository and then recreate the activity. They
 * then act on the UI and check both the screen and what the repository loads from the server.
 */
package com.fenvovel.ai

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.fenvovel.ai.ui.home.HomeViewModel
import com.fenvovel.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** HomeScreen's chat, drawer and history. */
class ChatTest : AppTestBase() {
    /**
     * Read through the application's container on each access, so it follows the current
     * activity's application.
     */
    private val chat get() = (compose.activity.application as FenvoVelApplication).appContainer.chatRepository

    /**
     * Resets StubBackend before each test so that conversations from earlier tests never show.
     */
    @Before
    fun freshAccount() = StubBackend.reset()

    /** What the stand-in answers [role] for [text] with [earlier] messages already in the conversation. */
    private fun reply(text: String, role: String, earlier: Int = 0) =
        "收到：$text。我是$role，这是对「$text」的回答：你的问题共 ${text.length} 个字" +
            (if (earlier > 0) "，并参考了本会话之前的 $earlier 条消息" else "") +
            "。建议先把「${text.take(12)}」拆成目标、现状和下一步三部分，再逐一推进。"

    /** Logs in through the token store, stores one exchange per title with advisor 9003, and starts HomeScreen. */
    private fun loggedInWithConversations(vararg titles: String) {
        // Tokens are written straight to the token store, skipping the login form.
        val app = compose.activity.application as FenvoVelApplication
        runBlocking {
            app.appContainer.tokenStore.saveTokens(StubBackend.loginToken(), "refresh")
            // Each title gets its own conversation with one exchange, sent synchronously, so all
            // of them exist on the server before the screen starts; the replies checked later name
            // 短视频IP策划官.
            titles.forEach { chat.sendMessageSync(chat.createConversation(9003L).getOrThrow(), it, emptyList()).getOrThrow() }
        }
        // Recreating makes MainActivity start with the stored token and load the new
        // conversations.
        compose.activityRule.scenario.recreate()
        waitForText("输入您的问题...")
    }

    /**
     * True when any node in the merged tree shows exactly text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The index among the [description] nodes of the one on screen (the closed drawer lies left of it). */
    private fun onScreen(description: String, nth: Int = 0) = compose.onAllNodesWithContentDescription(description)[
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes()
            .withIndex().filter { it.value.boundsInRoot.left >= 0f }[nth].index,
    ]

    /**
     * Types into the chat field only once it is found by its placeholder, searched in the unmerged
     * tree because the placeholder is a descendant of the field, and then taps 发送.
     */
    private fun send(text: String) {
        waitForText("锦囊AI「总裁决策官」") // the title once the roles have loaded and the first advisor is chosen
        // the field takes text again once the previous reply has finished streaming
        val input = hasSetTextAction() and hasAnyDescendant(hasText("输入您的问题..."))
        waitFor { compose.onAllNodes(input, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(input, useUnmergedTree = true).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun drawerListsAdvisorsEmployeesAndPastConversations() {
        loggedInWithConversations("如何制定年度目标")
        openDrawer()
        waitForText("如何制定年度目标")
        // Every advisor must be reachable by scrolling, while the employees stay hidden until
        // their category is opened.
        listOf("总裁决策官", "品牌战略定位官", "短视频IP策划官", "金牌销冠打造官", "爆款文案变现官", "哈佛超级助理", "组织人事官", "周易智慧官", "法务风控官")
            .forEach { compose.onNode(hasText("锦囊AI「$it」") and hasClickAction()).performScrollTo() }
        compose.onNodeWithText("锦囊AI「图片员工」").assertDoesNotExist()
        compose.onNodeWithText(StubBackend.EMPLOYEE_CATEGORY).performScrollTo().performClick()
        listOf("图片", "视频", "音乐").forEach { compose.onNodeWithText("锦囊AI「${it}员工」").performScrollTo() }
    }

    @Test
    fun anAdvisorsWelcomeScreenSendsItsQuickAction() {
        login()
        openDrawer()
        waitForText("锦囊AI「短视频IP策划官」")
        compose.onNodeWithText("锦囊AI「短视频IP策划官」").performScrollTo().performClick()
        waitForText("从0开始，也能作出属于你的短视频获客系统。")
        compose.onNodeWithText("个人IP模式").performClick()
        // The quick action is sent as a message, and once the reply is in the welcome text is
        // gone.
        waitForText(reply("个人IP模式", "短视频IP策划官"))
        compose.onNodeWithText("从0开始，也能作出属于你的短视频获客系统。").assertDoesNotExist()
    }

    @Test
    fun aSentMessageAndItsStreamedReplyShowAndTheNextOneKeepsTheConversation() {
        login()
        send("怎样提高客户复购率")
        waitForText("怎样提高客户复购率")
        // The first reply of a new conversation names no earlier messages, so earlier stays 0.
        waitForText(reply("怎样提高客户复购率", "总裁决策官"))
        send("再具体一点")
        // the same conversation: the stand-in saw the first exchange
        waitForText(reply("再具体一点", "总裁决策官", earlier = 2))
    }

    /** The view model that HomeScreen shows after [loggedInWithConversations] (the first session's). */
    private val home get() = ViewModelProvider(compose.activity)["home-0", HomeViewModel::class.java]

    @Test
    fun aReplyArrivingAfterAnotherConversationIsOpenedLeavesThatOneAlone() {
        loggedInWithConversations("季度营销预算", "招聘面试流程")
        // The conversation created later comes first in the loaded list, hence the order of the
        // destructuring.
        val (hiring, budget) = runBlocking { chat.loadConversations().getOrThrow() }
        // True when the view model holds exactly that title's message and its reply.
        fun shownIs(title: String) = home.messages.map { it.content } == listOf(title, reply(title, "短视频IP策划官"))

        // a reply still streaming in
        send("怎样提高客户复购率，并给出接下来三个月的执行计划")
        // Waits until part of the reply has arrived while it is still streaming, so the switch
        // below happens mid-stream.
        waitFor { home.messages.lastOrNull()?.content?.isNotEmpty() == true && home.isStreaming }
        home.selectConversation(budget)
        waitFor { !home.isStreaming }
        // The stream must end and leave the selected conversation's own two messages, with none of
        // the streamed text.
        assertTrue(home.messages.map { it.content }.toString(), shownIs("季度营销预算"))

        // the non-streaming retry, failing as the conversation was deleted elsewhere
        runBlocking { chat.deleteConversation(budget.id).getOrThrow() }
        // Sent through the view model rather than the UI, to a conversation already deleted on the
        // server, and another conversation is selected straight after.
        home.inputText = "再具体一点"
        home.sendMessage()
        home.selectConversation(hiring)
        Thread.sleep(500) // the failed stream and the other conversation's messages arrive before either is handled
        waitFor { !home.isStreaming && shownIs("招聘面试流程") }
    }

    @Test
    fun copyRegenerateAndDeleteAMessage() {
        loggedInWithConversations("季度营销预算")
        openDrawer()
        waitForText("季度营销预算")
        compose.onNode(hasText("季度营销预算") and hasClickAction()).performScrollTo().performClick()
        val first = reply("季度营销预算", "短视频IP策划官")
        waitForText(first)

        // Index 1 among the copy buttons on screen belongs to the reply, and the clipboard must
        // then hold its full text.
        onScreen("复制", 1).performClick()
        waitForToast("已复制")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // the old reply is deleted on the server, so the new one sees only the user's message
        onScreen("重新生成").performClick()
        waitForText(reply("季度营销预算", "短视频IP策划官", earlier = 1))
        compose.onNodeWithText(first).assertDoesNotExist()

        // Counts every node showing the title, so the deletion is seen as one node fewer.
        val users = compose.onAllNodesWithText("季度营销预算").fetchSemanticsNodes().size
        onScreen("删除", 0).performClick()
        waitFor { compose.onAllNodesWithText("季度营销预算").fetchSemanticsNodes().size == users - 1 }
        val conversation = runBlocking { chat.loadConversations().getOrThrow().single().id }
        // After the deletion the server still holds two messages for the single conversation.
        assertEquals(2, runBlocking { chat.loadMessages(conversation).getOrThrow() }.size)
    }

    @Test
    fun historySearchDeleteOpenAndClear() {
        loggedInWithConversations("季度营销预算", "招聘面试流程")
        openDrawer()
        waitForText("招聘面试流程")
        val search = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("搜索历史对话")), useUnmergedTree = true)
        search.performTextInput("招聘")
        // The search filters the list down to the matching title.
        waitFor { !shown("季度营销预算") }

        onScreen("删除").performScrollTo().performClick()
        waitForText("删除历史对话")
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        // With its only match deleted, the filtered list is empty.
        waitForText("未找到匹配的历史对话")
        assertEquals(listOf("季度营销预算"), runBlocking { chat.loadConversations().getOrThrow().map { it.title } })

        // The search field is found by the text typed into it.
        compose.onNode(hasSetTextAction() and hasText("招聘")).performTextClearance()
        waitForText("季度营销预算")
        compose.onNode(hasText("季度营销预算") and hasClickAction()).performScrollTo().performClick()
        waitForText(reply("季度营销预算", "短视频IP策划官"))

        compose.onNodeWithContentDescription("更多").performClick()
        waitForText("清空会话")
        compose.onNodeWithText("清空会话").performClick()
        // Clearing the conversation brings the advisor's welcome screen back.
        waitForText("从0开始，也能作出属于你的短视频获客系统。")
        compose.onNodeWithText(reply("季度营销预算", "短视频IP策划官")).assertDoesNotExist()
    }
}
