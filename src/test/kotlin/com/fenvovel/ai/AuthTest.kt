/*
 * Checks that a fresh start shows the login form, that a login survives recreation of the
 * activity, and that logging out from the account dialog in the drawer returns to the form.
 */
package com.fenvovel.ai

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvovel.stub.StubBackend
import org.junit.Test

/** Start with and without a stored login, log out. */
class AuthTest : AppTestBase() {

    @Test
    fun startShowsLoginThenHomeAndRestartKeepsTheLogin() {
        waitForText("欢迎回来")
        login()
        waitForText("输入您的问题...")
        // Recreating rebuilds MainActivity, so only a stored login can skip the form.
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
}
