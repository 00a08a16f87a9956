package com.fenvovel.ai

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Jobs 1 and 3: start with and without a stored login, log out (and 401). */
class AuthTest : AppTestBase() {

    @Test
    fun startShowsLoginThenHomeAndRestartKeepsTheLogin() {
        waitForText("欢迎回来")
        login()
        waitForText("输入您的问题...")
        compose.activityRule.scenario.recreate()
        waitForText("输入您的问题...")
        compose.onNodeWithText("欢迎回来").assertDoesNotExist()
    }

    @Test
    fun logoutFromTheAccountDialogReturnsToLogin() {
        login()
        openDrawer()
        waitForText(StubBackend.NICKNAME)
        compose.onNodeWithText(StubBackend.NICKNAME).performClick()
        waitForText("退出登录")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("欢迎回来")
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
