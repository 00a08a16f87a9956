/*
 * Runs one login attempt, setting the caller's loading flag around the repository call and
 * reporting the result through onLoginSuccess or a short Toast.
 */
package com.fenvovel.ai.ui.login

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.fenvovel.ai.data.repository.AuthRepository

suspend fun performLogin(
    authRepository: AuthRepository,
    loading: MutableState<Boolean>,
    account: MutableState<String>,
    password: MutableState<String>,
    onLoginSuccess: () -> Unit,
    context: Context,
) {
    loading.value = true
    // Only the account is trimmed, and the password is passed exactly as typed.
    val result =
        authRepository.login(
            account.value.trim(),
            password.value,
        )
    if (result.isSuccess) onLoginSuccess()
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "登录失败", Toast.LENGTH_SHORT).show()
    }
    // The flag is cleared after either outcome.
    loading.value = false
}
