/*
 * Exercises the image-generation employee screen against StubBackend: choosing ratio and quality,
 * attaching a reference picture from the album or camera, generating, and reopening the result
 * from the drawer's history. StubBackend is reset before and after each test, so the balance
 * starts from its seed and no conversation from another test shows in the drawer.
 * openImageEmployee must run first in every test. It logs in, navigates to the screen, and waits
 * for the "50积分" price so later clicks reach a loaded screen.
 */
package com.fenvovel.ai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.fenvovel.ai.ui.home.HomeViewModel
import com.fenvovel.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The image employee. */
class ImageEmployeeTest : AppTestBase() {
    /**
     * Used as the description and, in the first test, as the conversation title that the
     * repository lookup and the drawer search for.
     */
    private val prompt = "海边的红色灯塔"

    /** Seeded balance and no conversations before and after each test. */
    @Before @After
    fun freshAccount() = StubBackend.reset()

    /**
     * The category entry has to be opened before the employee entry inside it can be scrolled to,
     * which fixes the order of the two clicks.
     */
    private fun openImageEmployee() {
        login()
        openDrawer()
        compose.onNodeWithText(StubBackend.EMPLOYEE_CATEGORY).performScrollTo().performClick()
        compose.onNodeWithText("锦囊AI「图片员工」").performScrollTo().performClick()
        waitForText("AI 图像生成")
        waitForText("50积分", substring = true)
    }

    private val generate get() = compose.onNodeWithContentDescription("生成")

    @Test
    fun ratioQualityAndReferenceImageMakeAPictureThatReopensFromHistory() {
        openImageEmployee()
        // Tapping the current "1:1" opens the ratio choice where "16:9" is picked; the reply
        // checked below must echo that ratio.
        compose.onNodeWithText("1:1").performClick()
        compose.onNodeWithText("16:9").performClick()
        compose.onNodeWithText("高清").performClick()

        val png = File(compose.activity.cacheDir, "ref.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        compose.onNodeWithContentDescription("参考图").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        val activity = shadowOf(compose.activity)
        // The album picker is answered with a file URI to the 8×8 PNG written into the cache
        // directory just before.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // once uploaded, the thumbnail shows the picture instead of the "参考图" icon
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("参考图").fetchSemanticsNodes().isEmpty() }

        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("描述你想要生成的图片", substring = true)), useUnmergedTree = true)
            .performTextInput(prompt)
        generate.performClick()
        // The in-progress text is checked with advanceMs = 0, before any time is advanced; the
        // result is then awaited for up to 20 s in 1 s steps.
        waitForText("正在生成中...", advanceMs = 0)
        waitForText("图片已生成", timeoutMs = 20_000, advanceMs = 1_000)
        compose.onNodeWithContentDescription("生成的图片").assertExists()

        // the request carried the reference image and the ratio (the stand-in names it in its reply)
        val chat = (compose.activity.application as FenvoVelApplication).appContainer.chatRepository
        // Reads the stored conversation directly: it is found by the title equal to the prompt,
        // messages[0] is the request with its one attachment, and messages[1] is the reply.
        val messages = runBlocking {
            chat.loadMessages(chat.loadConversations().getOrThrow().first { it.title == prompt }.id).getOrThrow()
        }
        assertEquals(1, messages[0].attachmentUrls.size)
        assertTrue(messages[1].content, "16:9" in messages[1].content)

        // A new conversation must show the empty screen; choosing the prompt in the drawer then
        // reloads the picture from history.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("新建对话").performClick()
        waitForText("AI 图像生成")
        compose.onNodeWithText("图片已生成").assertDoesNotExist()

        openDrawer()
        compose.onNodeWithText(prompt).performScrollTo().performClick()
        waitForText("图片已生成")
        compose.onNodeWithContentDescription("生成的图片").assertExists()
    }

    @Test
    fun emptyPromptSamplePromptAndTooFewPoints() {
        // 10 points is below the 50 shown as the price, so once a description exists the generate
        // tap is refused with the points toast and no progress text appears.
        StubBackend.setPoints(StubBackend.MOBILE, 10)
        openImageEmployee()
        // With the field still empty, the description toast comes first, before any points check.
        generate.performClick()
        waitForToast("请输入图片描述")

        // the sample-prompt button is the unlabelled one left of the microphone
        compose.onAllNodes(unlabelled)[1].performClick()
        waitForText("梦幻风格的日落海滩", substring = true)
        generate.performClick()
        waitForToast("积分不足，需要 50 积分")
        compose.onNodeWithText("正在生成中...").assertDoesNotExist()
    }

    @Test
    fun aPictureFinishingAfterAnAdvisorIsOpenedStaysOutOfTheChat() {
        openImageEmployee()
        // Takes the HomeViewModel stored under the key "home-1" in the activity's store, to watch
        // its messages and conversations directly.
        val home = ViewModelProvider(compose.activity)["home-1", HomeViewModel::class.java]
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("描述你想要生成的图片", substring = true)), useUnmergedTree = true)
            .performTextInput(prompt)
        generate.performClick()
        // polling: the picture's conversation shows its prompt and the reply that waits for it
        waitFor(advanceMs = 0) { home.messages.any { it.isStreaming } }
        // Switches to an advisor while the picture is still being generated; the later result must
        // not be written into this advisor's chat.
        home.selectRole(home.advisorRoles.first())
        // the finished picture reloads the drawer's history
        waitFor(20_000, advanceMs = 500) { home.conversations.isNotEmpty() }
        // The conversation list filling up shows that the generation finished, and at that point
        // the advisor's messages are still empty.
        assertEquals(emptyList<Any>(), home.messages.toList())
    }

    @Test
    fun voiceAndCameraWaitForTheirPermissionAndTheRecognizerGoesWithTheScreen() {
        installSpeechService()
        openImageEmployee()
        // the microphone is the unlabelled button right of the sample-prompt one
        compose.onAllNodes(unlabelled)[2].performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Nothing is listening yet: lastRecognizerIntent stays null until the microphone
        // permission is granted.
        assertNull(recognizer.lastRecognizerIntent)
        grantRequestedPermissions()
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(prompt)) })
        waitForText(prompt)

        compose.onNodeWithContentDescription("参考图").performClick()
        // The camera also waits for its permission before the started intent can be answered with
        // a bitmap.
        compose.onNodeWithText("拍照").performClick()
        grantRequestedPermissions()
        val activity = shadowOf(compose.activity)
        val photo = Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, photo)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("参考图").fetchSemanticsNodes().isEmpty() }

        openDrawer()
        // Leaving for another employee must destroy the recognizer this screen created.
        compose.onNodeWithText("锦囊AI「总裁决策官」").performScrollTo().performClick()
        waitFor { recognizer.isDestroyed }
    }

    /**
     * Clickable nodes that carry no text, description or editable text. The tests pick among them
     * by index, so the indexes follow the order of such buttons on screen, and a new unlabelled
     * button placed earlier shifts them.
     */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text or description") {
        listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.EditableText)
            .none { key -> it.config.contains(key) }
    }
}
