/*
 * Drives LoginScreen under Robolectric. The terms box must be ticked before a login is sent, and a
 * rejected password shows the server's message. A stored token that the server refuses sends the
 * recreated activity back to the login page.
 */
package com.fenvovel.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Logging in needs the terms, a refused login shows the server's message; a 401 returns here. */
class LoginTest : AppTestBase() {

    @Test
    fun loginNeedsTheTermsAndShowsTheServerMessage() {
        submitLogin(agree = false)
        waitForToast("请先同意服务条款和隐私政策")
        compose.onNodeWithText("欢迎回来").assertExists()

        // The second editable field is the password; it is replaced before retrying with the terms
        // box ticked.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("wrong-password")
        compose.onNode(termsBox).performClick()
        compose.onNodeWithText("登录").performClick()
        waitForToast("账号或密码不正确")
        compose.onNodeWithText("欢迎回来").assertExists()
    }

    @Test
    fun anUnauthorizedAnswerReturnsToLogin() {
        val app = ApplicationProvider.getApplicationContext<FenvoVelApplication>()
        runBlocking { app.appContainer.tokenStore.saveTokens("expired-token", "expired-refresh") }
        compose.activityRule.scenario.recreate()
        // HomeScreen loads the user with the stale token; the 401 sends it back to LoginScreen
        waitForText("欢迎回来")
    }
}
