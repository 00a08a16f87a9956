/*
 * Drives the music-generation employee screen. A description makes two songs that can be played,
 * paused, skipped and downloaded; empty input is refused in either mode; dictated text is appended
 * to the description. StubBackend is reset before and after each test because the screen lists
 * every song on the account. openMusicEmployee waits until the view model holds a positive
 * balance, since generating checks it.
 */
package com.fenvovel.ai

import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.fenvovel.ai.ui.music.MusicEmployeeViewModel
import com.fenvovel.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The music employee. */
class MusicEmployeeTest : AppTestBase() {

    /** The screen lists all the account's songs, so each test starts (and leaves) with none. */
    @Before @After
    fun freshAccount() = StubBackend.reset()

    private fun openMusicEmployee() {
        login()
        openDrawer()
        compose.onNodeWithText(StubBackend.EMPLOYEE_CATEGORY).performScrollTo().performClick()
        compose.onNodeWithText("锦囊AI「音乐员工」").performScrollTo().performClick()
        waitForText("AI 音乐创作")
        waitForText("40积分", substring = true)
        // the screen loads the user's balance after the price; generating checks it
        val viewModel = ViewModelProvider(compose.activity)[MusicEmployeeViewModel::class.java]
        // Waiting on points > 0 confirms the balance has arrived, not just the price text.
        waitFor { viewModel.user.points > 0 }
    }

    private val description get() = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("描述你的歌词", substring = true)), useUnmergedTree = true)

    private val generate get() = compose.onNodeWithContentDescription("生成")

    /**
     * Counts nodes with the given content description, for example two "播放" once both songs are
     * listed, or one "暂停" while a song plays.
     */
    private fun count(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    @Test
    fun aSimplePromptMakesTwoSongsThatPlaySkipAndDownload() {
        // the player is Robolectric's: any song "lasts" a minute and takes a second to prepare
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 1_000) }
        openMusicEmployee()
        description.performTextInput("夏夜海边的民谣")
        generate.performClick()
        waitForText("正在努力生成音乐", substring = true, advanceMs = 0)
        // Two play buttons mean both songs are done; the second is titled with the description
        // plus "（二）".
        waitFor(20_000, advanceMs = 1_000) { count("播放") == 2 }
        waitForText("夏夜海边的民谣（二）")

        // Both taps fall inside the one-second preparation set above, so no pause button exists
        // right after them. One appears once preparing finishes, and the 60 000 ms duration shows
        // as 01:00.
        compose.onAllNodesWithContentDescription("播放")[0].performClick()
        // a second tap while the song prepares leaves it to start once prepared
        compose.onAllNodesWithContentDescription("播放")[0].performClick()
        assertEquals(0, count("暂停"))
        waitFor { count("暂停") == 1 }
        waitForText("01:00")
        compose.onNodeWithContentDescription("暂停").performClick()
        // After pausing, both songs show "播放" again.
        compose.waitUntil { count("播放") == 2 }
        // The position label of the first song reads 00:15 after this skip.
        compose.onAllNodesWithContentDescription("快进15秒")[0].performClick()
        waitForText("00:15")

        compose.onAllNodesWithContentDescription("下载")[0].performClick()
        // The download is polled in 1 s steps for up to 20 s until the success toast is the latest
        // one.
        waitFor(20_000, advanceMs = 1_000) { ShadowToast.getTextOfLatestToast() == "下载成功" }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("新建").performClick()
        waitForText("AI 音乐创作")
        generate.assertExists()
    }

    @Test
    fun anEmptyDescriptionOrEmptyLyricsAreRefused() {
        openMusicEmployee()
        generate.performClick()
        waitForToast("请输入歌词描述")

        // In the "自定义" mode the check is on the lyrics, and empty lyrics get their own toast with
        // no generation started.
        compose.onNodeWithText("简单模式").performClick()
        compose.onNodeWithText("自定义").performClick()
        compose.waitForIdle()
        generate.performClick()
        waitForToast("请输入歌词")
        compose.onNodeWithText("正在努力生成音乐", substring = true).assertDoesNotExist()
    }

    @Test
    fun recognisedSpeechIsAppendedToTheTypedDescription() {
        installSpeechService()
        openMusicEmployee()
        description.performTextInput("夏天的歌")
        // the microphone has no description: it is the last button beside 生成
        generate.onSiblings().filter(hasClickAction()).onLast().performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // listening starts once the user has allowed the microphone
        assertNull(recognizer.lastRecognizerIntent)
        grantRequestedPermissions()
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("关于海边"))
        })
        // The recognised phrase is joined to the typed text with one space: "夏天的歌" plus "关于海边".
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("夏天的歌 关于海边")).fetchSemanticsNodes().isNotEmpty() }

        // leaving the screen releases its recognizer
        openDrawer()
        compose.onNodeWithText("锦囊AI「总裁决策官」").performScrollTo().performClick()
        waitFor { recognizer.isDestroyed }
    }
}
