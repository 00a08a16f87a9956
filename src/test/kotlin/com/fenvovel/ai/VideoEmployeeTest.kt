/*
 * Drives the video-generation employee screen against StubBackend. It covers start and end frames,
 * settings, generating, saving, reopening from history and dictation, plus the cases where nothing
 * may be sent or charged. There is no @Before here, so openVideoEmployee resets StubBackend itself
 * before logging in, and every test must begin with it. Several tests read the screen's
 * VideoEmployeeViewModel and the app's repositories directly to check state the UI does not show,
 * such as the balance and the stored messages.
 */
package com.fenvovel.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.fenvovel.ai.ui.video.VideoEmployeeViewModel
import com.fenvovel.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The video employee. */
class VideoEmployeeTest : AppTestBase() {
    // longer than the 20 characters the stand-in keeps as the conversation's title
    private val prompt = "海边日落的延时摄影，海浪轻拍礁石，镜头缓缓推进"

    private fun openVideoEmployee() {
        StubBackend.reset() // the seeded balance, whatever other tests spent
        login()
        openDrawer()
        compose.onNodeWithText("锦囊AI数字员工").performScrollTo().performClick()
        // Limited to a clickable node, so a non-clickable node with the same text is not chosen.
        compose.onNode(hasText("锦囊AI「视频员工」") and hasClickAction()).performScrollTo().performClick()
        waitForText("AI 视频生成")
        waitForText("200积分", substring = true)
    }

    /**
     * Depth-first search of the view tree that returns the first VideoView, or null when there is
     * none; the player is reached through the window's decor view, not through Compose semantics.
     */
    private fun View.videoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.videoView() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private val promptField = hasSetTextAction() and hasText("描述你想要生成的视频场景", substring = true)

    /**
     * Clickable nodes with no text, description or editable text; the settings button is the
     * second of them.
     */
    private val settingsButton = hasClickAction() and SemanticsMatcher("unlabelled") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config &&
            SemanticsProperties.EditableText !in it.config
    }

    @Test
    fun framesAndSettingsGenerateAVideoThatSavesAndReopensFromHistory() {
        openVideoEmployee()
        val png = File(compose.activity.cacheDir, "frame.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        compose.onNodeWithContentDescription("开头").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // the slot shows the uploaded picture (56dp) in place of its 22dp icon
        val slotPx = with(compose.density) { 50.dp.toPx() }
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("开头", useUnmergedTree = true).fetchSemanticsNodes()
                .any { it.size.width > slotPx }
        }

        compose.onNode(promptField).performTextInput(prompt)
        compose.onAllNodes(settingsButton)[1].performClick() // [0] is the drawer's menu button
        waitForText("视频设置")
        listOf("9:16", "10秒", "1080p").forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        // The only toggleable node is flipped once, and the summary below shows the result as
        // "有声视频: 否".
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithContentDescription("生成").performClick()
        waitForText("正在努力生成视频...", advanceMs = 0)
        // Polls in 500 ms steps for up to 20 s until the finished card offers "保存到相册".
        waitFor(20_000, advanceMs = 500) { shown("保存到相册") }
        compose.onNodeWithText(prompt).assertExists()
        // the card's player holds the stand-in's video file
        assertTrue(shadowOf(compose.activity.window.decorView.videoView()!!).videoURIString.endsWith(".mp4"))
        compose.onNodeWithContentDescription("展开参数").performClick()
        // The full summary, including the uploaded first frame, is checked while the card still
        // comes from this session.
        waitForText("视频尺寸: 9:16；生成模式: 首尾帧模式；视频时长: 10秒；分辨率: 1080p；有声视频: 否；首帧图片: 已上传")

        compose.onNodeWithText("保存到相册").performClick()
        waitFor(20_000, advanceMs = 500) { ShadowToast.getTextOfLatestToast() == "已保存到相册" }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("新对话").performClick()
        waitForText("AI 视频生成")
        // the drawer's history is loaded when Home starts (see the report), so start it anew
        compose.activityRule.scenario.recreate()
        // The drawer lists the title as the first 20 characters of the prompt, while the reopened
        // card shows the full prompt.
        waitForText(prompt.take(20))
        openDrawer()
        compose.onNodeWithText(prompt.take(20)).performScrollTo().performClick()
        waitFor(20_000, advanceMs = 500) { shown("保存到相册") }
        compose.onNodeWithText(prompt).assertExists()
        compose.onNodeWithContentDescription("展开参数").performClick()
        // the parameters now come from the stand-in's record of the request
        waitForText("视频尺寸: 9:16；生成模式: 首尾帧模式；视频时长: 10秒；分辨率: 1080p", substring = true)
    }

    @Test
    fun voiceInputWaitsForTheMicrophoneAndTheRecognizerGoesWithTheScreen() {
        installSpeechService()
        openVideoEmployee()
        compose.onNode(promptField).performTextInput("海边")
        // the microphone has no description: it is the last button beside 生成
        compose.onNodeWithContentDescription("生成").onSiblings().filter(hasClickAction()).onLast().performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // No listening intent exists before the microphone permission is granted.
        assertNull(recognizer.lastRecognizerIntent)
        grantRequestedPermissions()
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("日落")) })
        // "海边" and "日落" are joined with one space.
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("海边 日落")).fetchSemanticsNodes().isNotEmpty() }

        openDrawer()
        compose.onNodeWithText("锦囊AI「总裁决策官」").performScrollTo().performClick()
        waitFor { recognizer.isDestroyed }
    }

    @Test
    fun aNewConversationStartedWhileAVideoIsPollingStaysBlank() {
        openVideoEmployee()
        // The view model is taken from the activity's store so the balance and messages can be
        // followed directly.
        val viewModel = ViewModelProvider(compose.activity)[VideoEmployeeViewModel::class.java]
        waitFor { viewModel.user.points > 0 } // the balance that generating checks
        compose.onNode(promptField).performTextInput(prompt)
        compose.onNodeWithContentDescription("生成").performClick()
        waitForText("正在努力生成视频...", advanceMs = 0)
        // The charge is taken when generation starts: the balance must fall from START_POINTS by
        // VIDEO_POINT_COST while the video is still polling.
        waitFor(advanceMs = 0) { viewModel.user.points == StubBackend.START_POINTS - StubBackend.VIDEO_POINT_COST }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("新对话").performClick()
        waitForText("AI 视频生成", advanceMs = 0)
        // the generation refreshes the balance once polling has ended
        StubBackend.setPoints(StubBackend.MOBILE, 777)
        waitFor(20_000, advanceMs = 500) { viewModel.user.points == 777 }
        assertTrue(viewModel.messages.isEmpty())
        compose.onNodeWithText(prompt).assertDoesNotExist()
        assertTrue(!shown("保存到相册"))
    }

    @Test
    fun aMessageDeletedWhileTheListIsReloadedLeavesTheOthers() {
        openVideoEmployee()
        val chat = (compose.activity.application as FenvoVelApplication).appContainer.chatRepository
        // Creates a conversation and sends one message through the repository, which leaves two
        // stored messages: the prompt and the reply.
        val conversation = runBlocking {
            chat.createConversation(VideoEmployeeViewModel.VIDEO_EMPLOYEE_ROLE_ID).getOrThrow()
                .also { chat.sendMessageSync(it, prompt, emptyList()).getOrThrow() }
        }
        val viewModel = ViewModelProvider(compose.activity)[VideoEmployeeViewModel::class.java]
        viewModel.openConversation(conversation)
        waitFor { viewModel.messages.size == 2 }
        val reply = viewModel.messages[1].content
        // Deleting message 0 and reopening right away must leave only the reply, even though the
        // list is being reloaded around the delete.
        viewModel.deleteMessage(0)
        viewModel.newConversation()
        viewModel.openConversation(conversation)
        waitFor { viewModel.messages.map { it.content } == listOf(reply) }
    }

    @Test
    fun anEmptyPromptOrAReferenceModeWithoutReferencesSendsNothing() {
        openVideoEmployee()
        val app = compose.activity.application as FenvoVelApplication
        // Reads the balance from the server on each call, so the values before and after can be
        // compared.
        fun points() = runBlocking { app.appContainer.userRepository.loadUserInfo().getOrThrow().points }
        val before = points()

        compose.onNodeWithContentDescription("生成").performClick()
        waitForToast("请输入视频描述")

        // Switching from "首尾帧" to "参考图" shows the reference-video slot. With a prompt but no
        // reference, generating is refused and the balance stays the same.
        compose.onNodeWithText("首尾帧").performClick()
        compose.onNodeWithText("参考图").performClick()
        waitForText("参考视频")
        compose.onNode(promptField).performTextInput(prompt)
        compose.onNodeWithContentDescription("生成").performClick()
        waitForToast("参考图模式请至少添加一张参考图或一段参考视频")
        compose.onNodeWithText("正在努力生成视频...").assertDoesNotExist()
        assertEquals(before, points())
    }
}
