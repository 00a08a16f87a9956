/*
 * Drives the home screen under Robolectric with Compose test rules: attaching a picked file and a
 * camera photo, dictating into the input, opening the account dialog from the drawer, and choosing
 * a subscription plan. Each test logs in against StubBackend, which is reset before every test so
 * the account's points and conversations start from the seeded state. Picker and camera results
 * are fed back through Robolectric's shadow activity. Permission prompts are answered with
 * grantRequestedPermissions before the camera or microphone result is delivered.
 */
package com.fenvovel.ai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import com.fenvovel.ai.ui.theme.AppColors
import com.fenvovel.stub.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

/** Attachments, voice input, the account dialog and the subscribe page. */
class HomeExtrasTest : AppTestBase() {

    @Before
    fun freshAccount() = StubBackend.reset()

    /**
     * Finds the editable field that has "输入您的问题..." as a descendant, searching the unmerged tree
     * so the placeholder appears as its own node.
     */
    private val input get() = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("输入您的问题...")), useUnmergedTree = true)

    /**
     * Each attachment chip has one "移除" remove button, so counting those nodes counts the attached
     * files.
     */
    private fun chipCount() = compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size

    /**
     * Answers the activity most recently started for a result with RESULT_OK and the given data;
     * it must come right after the click that launched the picker or camera, or no started intent
     * is waiting to be answered.
     */
    private fun pickResult(data: Intent) {
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun fileAndPhotoAttachmentsAreUploadedRemovedAndSentWithTheMessage() {
        login()
        val txt = File(compose.activity.cacheDir, "note.txt").apply { writeText("hello") }
        compose.onNodeWithContentDescription("附件").performClick()
        pickResult(Intent().setData(Uri.fromFile(txt)))
        waitFor { chipCount() == 1 }
        // the chip is the stored file name (upload_<millis>.*) cut to 20 characters
        val chip = compose.onNodeWithText("upload_", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        // Seven characters of "upload_" plus 13 digits of milliseconds make exactly 20, so the
        // regex fails if either the cut length or the name pattern changes.
        assertTrue(chip, chip.matches(Regex("upload_\\d{13}")))
        compose.onNodeWithContentDescription("移除").performClick()
        waitFor { chipCount() == 0 }

        // The same file is attached again after removal and then a photo is added, so the send
        // below carries two attachments.
        compose.onNodeWithContentDescription("附件").performClick()
        pickResult(Intent().setData(Uri.fromFile(txt)))
        waitFor { chipCount() == 1 }
        compose.onNodeWithContentDescription("拍照").performClick()
        // the camera opens once the user has allowed it
        grantRequestedPermissions()
        // The camera result is a thumbnail Bitmap under the "data" extra rather than a URI; a 4×4
        // bitmap is enough to become the second chip.
        pickResult(Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitFor { chipCount() == 2 }

        input.performTextInput("看看这些")
        compose.onNodeWithContentDescription("发送").performClick()
        // Sending reports the attachment count in the conversation and empties the chip row, which
        // chipCount() then confirms as 0.
        waitForText("附带 2 个附件", substring = true)
        assertEquals(0, chipCount())
    }

    @Test
    fun recognisedSpeechIsAppendedToTheInputAndErrorsAreShown() {
        installSpeechService()
        login()
        input.performTextInput("你好")
        compose.onNodeWithContentDescription("语音").performClick()
        // The recognizer the screen created on the tap is reached through Robolectric's shadow, so
        // results and errors can be pushed into its listener.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // listening starts once the user has allowed the microphone
        assertNull(recognizer.lastRecognizerIntent)
        grantRequestedPermissions()
        // Only the first candidate is appended: "你好" plus one space plus "明天的天气" gives the
        // expected field text, and the second candidate is left out.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("明天的天气", "明天天气"))
        })
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("你好 明天的天气")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("语音").performClick()
        // ERROR_NO_MATCH is Android's code 7, which the toast shows in brackets.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitForToast("语音识别失败(7)")
    }

    @Test
    fun accountDialogShowsTheServersUser() {
        // Set before login so the balance the app loads is 730.
        StubBackend.setPoints(StubBackend.MOBILE, 730)
        login()
        openDrawer()
        waitForText(StubBackend.NICKNAME)
        compose.onNodeWithText(StubBackend.NICKNAME).performClick()
        waitForText("账号: ${StubBackend.MOBILE}")
        listOf("730", "会员等级: ${StubBackend.LEVEL_NAME}", "v1.0.7").forEach { compose.onNodeWithText(it).assertExists() }
        // The nickname shows twice while the dialog is open, once in the drawer that was clicked
        // and once in the dialog itself.
        assertEquals(2, compose.onAllNodesWithText(StubBackend.NICKNAME).fetchSemanticsNodes().size)
    }

    /**
     * Reads the colour a Text node was laid out with: the GetTextLayoutResult semantics action
     * fills the list with the node's layout, and the style colour of the first entry is the one
     * applied.
     */
    private fun color(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }

    @Test
    fun subscribePageListsPlansPicksOneAndCloses() {
        login()
        openDrawer()
        compose.onNodeWithText("订阅").performClick()
        waitForText("月度会员")
        compose.onNodeWithText("¥ 268.00").assertExists()
        // The monthly plan is selected when the page opens, so its title is drawn in blueDeep;
        // tapping the yearly plan moves that colour over, and waitFor polls until both changes
        // have been drawn.
        assertEquals(AppColors.blueDeep, color("月度会员"))
        compose.onNodeWithText("年度会员").performClick()
        waitFor { color("年度会员") == AppColors.blueDeep && color("月度会员") != AppColors.blueDeep }

        // After agreeing and confirming, "去充值" must not start another activity, and the page stays
        // open with the yearly plan still listed.
        compose.onNodeWithText("我已阅读并同意", substring = true).performClick()
        compose.onNodeWithText("立即开通").performClick()
        compose.onNodeWithText("去充值").performClick()
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        compose.onNodeWithText("年度会员").assertExists()

        // Closing the page removes the plan list and brings back the home input.
        compose.onNodeWithContentDescription("关闭").performClick()
        waitFor { compose.onAllNodesWithText("月度会员").fetchSemanticsNodes().isEmpty() }
        waitForText("输入您的问题...")
    }
}
