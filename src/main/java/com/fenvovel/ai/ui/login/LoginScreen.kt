/*
 * Builds the login screen as a scrolling white card with account and password fields, a
 * placeholder passwordless-login button, the login button, a terms checkbox row and footer links.
 * LoginScreen owns all state in four remembered holders. The child composables hold no state of
 * their own: they draw from the values passed in and report edits through callbacks that write
 * back into those holders. Login only starts when both fields are non-blank, no login is running
 * and the terms box is ticked; it then runs performLogin in a coroutine tied to this composition.
 * Every other tap just shows a Toast.
 */
package com.fenvovel.ai.ui.login

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.ai.FenvoVelApplication
import com.fenvovel.ai.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 登录页：账号/密码输入、条款勾选与底部注册/忘记密码链接。
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // The same context serves every Toast on the screen and is the route to the application object
    // below.
    val context = LocalContext.current
    // The cast assumes the manifest's application class is FenvoVelApplication; any other
    // Application type throws ClassCastException here.
    val app = context.applicationContext as FenvoVelApplication
    // The repository is read afresh on each recomposition and is only handed on to performLogin.
    val authRepository = app.appContainer.authRepository
    // Coroutines launched from this scope are cancelled when LoginScreen leaves the composition,
    // so a login in flight stops with the screen.
    val scope = rememberCoroutineScope()
    // These holders use remember, not rememberSaveable, so typed text, the loading flag and the
    // ticked box survive recomposition but are reset if the activity is recreated.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val agreedTerms = remember { mutableStateOf(false) }

    // Background is applied before the inset paddings so the gray fills behind the status and
    // navigation bars. The content padding comes after verticalScroll, so it scrolls with the
    // card.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.grayBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(AppColors.white)
                .padding(horizontal = 24.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "欢迎回来",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = AppColors.textPrimary,
            )
            Spacer(Modifier.height(8.dp))
            Text("锦囊AI", fontSize = 15.sp, color = AppColors.textSecondary)

            Spacer(Modifier.height(32.dp))

            // Each keystroke writes into the email holder, which recomposes the field with the new
            // value and re-evaluates the login button's enabled check.
            LoginTextField(
                value = email.value,
                onValueChange = { email.value = it },
                placeholder = "填写邮箱/手机号",
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))
            // Only the display is masked; the password holder and onValueChange receive the plain
            // text.
            LoginTextField(
                value = password.value,
                onValueChange = { password.value = it },
                placeholder = "填写密码",
                keyboardType = KeyboardType.Password,
                isPassword = true,
            )

            Spacer(Modifier.height(24.dp))

            OrDivider()

            Spacer(Modifier.height(16.dp))

            // 免密登录未接入：点击时提示暂无已保存账户。
            OutlinedButton(
                onClick = { Toast.makeText(context, "暂无已保存账户", Toast.LENGTH_SHORT).show() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = AppColors.textPrimary,
                ),
                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.divider),
            ) {
                Spacer(Modifier.width(8.dp))
                Text("原生 / 第三方免密登录未接入", fontSize = 14.sp)
            }

            Spacer(Modifier.height(16.dp))

            // The button is enabled only when both fields contain a non-space character and no
            // login is running. For example, a password of three spaces keeps it disabled. The
            // terms check is deliberately left out of enabled: with the box unticked the button
            // still looks active, and tapping it explains the requirement through a Toast instead
            // of launching. isLoading is checked again at tap time, so a tap that lands before
            // recomposition disables the button is ignored.
            Button(
                onClick = {
                    if (isLoading.value) return@Button
                    if (!agreedTerms.value) {
                        Toast.makeText(context, "请先同意服务条款和隐私政策", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    scope.launch {
                        // The MutableState objects themselves are passed, not their current
                        // strings. Anything performLogin reads or writes through them is the live
                        // screen state that drives this button and its label.
                        performLogin(
                            authRepository = authRepository,
                            loading = isLoading,
                            account = email,
                            password = password,
                            onLoginSuccess = onLoginSuccess,
                            context = context,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = email.value.isNotBlank() && password.value.isNotBlank() && !isLoading.value,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.black,
                    contentColor = AppColors.white,
                    disabledContainerColor = AppColors.black.copy(alpha = 0.35f),
                    disabledContentColor = AppColors.white.copy(alpha = 0.7f),
                ),
            ) {
                // The label follows the same isLoading holder that disables the button, so both
                // change together.
                Text(if (isLoading.value) "登录中..." else "登录", fontSize = 16.sp)
            }

            Spacer(Modifier.height(20.dp))

            // Only the checkbox callback changes state; both link taps only show a Toast naming
            // the document.
            TermsRow(
                agreed = agreedTerms.value,
                onAgreedChange = { agreedTerms.value = it },
                onTermsClick = {
                    Toast.makeText(context, "服务条款", Toast.LENGTH_SHORT).show()
                },
                onPrivacyClick = {
                    Toast.makeText(context, "隐私政策", Toast.LENGTH_SHORT).show()
                },
            )

            Spacer(Modifier.height(24.dp))

            FooterLinks(
                onRegisterClick = {
                    Toast.makeText(context, "注册功能开发中", Toast.LENGTH_SHORT).show()
                },
                onForgotPasswordClick = {
                    Toast.makeText(context, "忘记密码功能开发中", Toast.LENGTH_SHORT).show()
                },
            )
        }
    }
}

/** 掩码输入框（邮箱/密码）—— isPassword 时用 PasswordVisualTransformation 隐藏内容 */
@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    isPassword: Boolean = false,
) {
    // The field is single-line, so Enter inserts no line break. The keyboard type only chooses the
    // soft keyboard layout; it does not restrict what can be typed.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(placeholder, color = AppColors.textTertiary, fontSize = 15.sp)
        },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.grayBg,
            unfocusedContainerColor = AppColors.grayBg,
            disabledContainerColor = AppColors.grayBg,
            cursorColor = AppColors.black,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** “或”分割线（文本两侧横线） */
@Composable
private fun OrDivider() {
    // Each line gets weight 1f, so the two lines split the width left after the text equally. For
    // example, on a 300dp row with a 45dp wide text block including its padding, each line gets
    // 127.5dp.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(AppColors.divider))
        Text(
            "或",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = AppColors.textTertiary,
            fontSize = 13.sp,
        )
        Box(Modifier.weight(1f).height(1.dp).background(AppColors.divider))
    }
}

/**
 * 同意条款勾选区。
 */
@Composable
private fun TermsRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
) {
    // The checkbox holds no state: a tap sends !agreed to the parent. If the parent does not write
    // that value back, the box does not change.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // 勾选框
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    1.5.dp,
                    if (agreed) AppColors.black else AppColors.textTertiary,
                    RoundedCornerShape(4.dp),
                )
                .then(
                    if (agreed) Modifier.background(AppColors.black)
                    else Modifier.background(Color.Transparent),
                )
                .clickable { onAgreedChange(!agreed) },
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only when ticked and has a null content description, so it
            // carries no accessibility label.
            if (agreed) {
                Icon(
                    Icons.Rounded.Check,
                    null,
                    Modifier.size(12.dp),
                    tint = AppColors.white,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // 条款文字：点击位置按字符串注解区分服务条款与隐私政策
        val annotatedText = buildAnnotatedString {
            // All runs share the 12sp size; only color and underline mark the two link words.
            withStyle(SpanStyle(color = AppColors.textSecondary, fontSize = 12.sp)) {
                append("继续操作即表示您同意锦囊AI的")
            }
            // Tag and value are both "terms". Pop closes the range, so the annotation covers
            // exactly the four characters of 服务条款 and nothing after it.
            pushStringAnnotation("terms", "terms")
            withStyle(SpanStyle(color = AppColors.textPrimary, fontSize = 12.sp, textDecoration = TextDecoration.Underline)) {
                append("服务条款")
            }
            pop()
            withStyle(SpanStyle(color = AppColors.textSecondary, fontSize = 12.sp)) {
                append("和")
            }
            // The privacy annotation is pushed only after the terms range was popped, so the two
            // ranges never overlap.
            pushStringAnnotation("privacy", "privacy")
            withStyle(SpanStyle(color = AppColors.textPrimary, fontSize = 12.sp, textDecoration = TextDecoration.Underline)) {
                append("隐私政策")
            }
            pop()
            withStyle(SpanStyle(color = AppColors.textSecondary, fontSize = 12.sp)) {
                append("。")
            }
        }
        // The tap offset is a character index into annotatedText. getStringAnnotations with start
        // and end both equal to that offset returns the annotations whose range covers that
        // character. Taps on the plain prefix, on 和 or on the final full stop match neither tag
        // and do nothing. Because the ranges do not overlap, one tap fires at most one of the two
        // callbacks.
        ClickableText(
            text = annotatedText,
            style = TextStyle(lineHeight = 18.sp),
            onClick = { offset ->
                annotatedText.getStringAnnotations("terms", offset, offset).firstOrNull()?.let {
                    onTermsClick()
                }
                annotatedText.getStringAnnotations("privacy", offset, offset).firstOrNull()?.let {
                    onPrivacyClick()
                }
            },
        )
    }
}

/** 底部注册 / 忘记密码行 */
@Composable
private fun FooterLinks(
    onRegisterClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only 注册 and 忘记密码 are tappable; the surrounding prompt texts have no click handler.
        Text("没有账户？", color = AppColors.textSecondary, fontSize = 14.sp)
        // The clickable modifier comes before padding, so the 2dp horizontal padding lies inside
        // the tap area.
        Text(
            "注册",
            modifier = Modifier
                .clickable(onClick = onRegisterClick)
                .padding(horizontal = 2.dp),
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // The spaces around 或 provide the gap between the two links; 忘记密码 has no padding of its
        // own.
        Text(" 或 ", color = AppColors.textSecondary, fontSize = 14.sp)
        Text(
            "忘记密码",
            modifier = Modifier.clickable(onClick = onForgotPasswordClick),
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
