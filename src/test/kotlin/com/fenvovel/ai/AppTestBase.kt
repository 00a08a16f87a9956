package com.fenvovel.ai

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvovel.stub.StubBackend
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** MainActivity under Robolectric, talking to the stand-in backend of stubs/. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    companion object {
        init {
            StubBackend.ensureStarted()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun waitForToast(text: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) { ShadowToast.getTextOfLatestToast() == text }
    }

    /** The login form: account, password, the terms box when [agree], then 登录. */
    fun submitLogin(mobile: String = StubBackend.MOBILE, password: String = StubBackend.PASSWORD, agree: Boolean = true) {
        waitForText("欢迎回来")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(mobile)
        fields[1].performTextInput(password)
        if (agree) {
            // the terms box is the one clickable node with neither text nor a description
            compose.onNode(termsBox).performClick()
        }
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    fun login() {
        submitLogin()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("欢迎回来").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }

    /** The screen's menu button (the first unlabelled clickable node, top left) opens the drawer. */
    fun openDrawer() {
        compose.onAllNodes(unlabelledButton)[0].performClick()
        compose.waitForIdle()
    }

    private val unlabelledButton = hasClickAction() and SemanticsMatcher("no text or description") {
        !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription) &&
            !it.config.contains(SemanticsProperties.EditableText)
    }

    /** On LoginScreen the terms box is the one clickable node with neither text nor a description. */
    val termsBox = unlabelledButton
}
