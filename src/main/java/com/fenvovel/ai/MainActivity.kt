/*
 * Hosts the app's Compose UI and shows a spinner, the login screen or the home screen depending on
 * one nullable authState. The stored login status is read once when the content first composes.
 * After that, a login success, a logout or the container's onUnauthorized callback changes the
 * state. Each login bumps a session counter that remounts the home screen with a new view model.
 */
package com.fenvovel.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.ai.ui.home.HomeScreen
import com.fenvovel.ai.ui.login.LoginScreen
import com.fenvovel.ai.ui.theme.AppColors
import com.fenvovel.ai.ui.theme.FenvoVelAITheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * This is lazy, so the application cast runs only on first use, which happens inside the
     * composed effects.
     */
    private val appContainer by lazy {
        (application as FenvoVelApplication).appContainer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            FenvoVelAITheme {
                // Null means the stored status has not been read yet, true means logged in and
                // false means logged out.
                var authState by remember { mutableStateOf<Boolean?>(null) }
                var loginSession by remember { mutableIntStateOf(0) }
                val scope = rememberCoroutineScope()

                LaunchedEffect(Unit) {
                    authState = appContainer.authRepository.isLoggedIn()
                }

                DisposableEffect(Unit) {
                    // runOnUiThread lets the container call this handler from any thread, while
                    // the state write still happens on the main thread.
                    appContainer.onUnauthorized = {
                        runOnUiThread { authState = false }
                    }
                    // The container outlives this activity, so its handler goes with it.
                    onDispose { appContainer.onUnauthorized = { } }
                }

                // For example, at launch authState is null, so the spinner shows until
                // isLoggedIn() returns; a true result then shows HomeScreen under session 0 with
                // the view model key "home-0".
                when (authState) {
                    null -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = AppColors.black)
                        }
                    }

                    false -> LoginScreen(onLoginSuccess = {
                        // 로그아웃 후 재로그인: 세션 카운터 증가로 HomeScreen 새로 마운트
                        loginSession++
                        authState = true
                    })

                    // Keying on the session counter discards HomeScreen and all its remembered
                    // state on each new login, and the session's own HomeViewModel key gives it a
                    // fresh view model, so nothing from the previous account carries over.
                    true -> key(loginSession) {
                        HomeScreen(viewModel = viewModel(key = "home-$loginSession"), onLogout = {
                            scope.launch {
                                appContainer.authRepository.logout()
                                authState = false
                            }
                        })
                    }
                }
            }
        }
    }
}
