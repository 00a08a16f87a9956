/*
 * Builds the app's home screen as a modal navigation drawer around one of four main screens,
 * picked from the view model's mainContent, with account and subscription overlays shown while
 * their view-model flags are set. The chat screen shows a header, then either a role welcome page
 * or the message list, then an input bar. Camera and voice input first store the action they want
 * in a shared holder, then request the needed permission; the permission result handler receives
 * that same holder. Photos and picked documents are copied into the cache directory as files
 * before being passed to the view model's upload.
 */
package com.fenvovel.ai.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.ai.ui.account.AccountDialog
import com.fenvovel.ai.ui.chat.ChatInputBar
import com.fenvovel.ai.ui.chat.chatMessageItems
import com.fenvovel.ai.ui.common.SidebarToggleIcon
import com.fenvovel.ai.ui.image.ImageEmployeeScreen
import com.fenvovel.ai.ui.music.MusicEmployeeScreen
import com.fenvovel.ai.ui.subscribe.SubscribeScreen
import com.fenvovel.ai.ui.theme.AppColors
import com.fenvovel.ai.ui.video.VideoEmployeeScreen
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Reads all its state from the view model, so switching screens or opening overlays only needs the
 * view model's fields to change.
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit = {},
    viewModel: HomeViewModel = viewModel()
) {
    // Keyed on Unit, this refresh runs once each time HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshData() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = drawerState,
        scrimColor = AppColors.black.copy(alpha = 0.25f),
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = AppColors.white,
                drawerShape = RoundedCornerShape(topEnd = 0.dp, bottomEnd = 0.dp),
                modifier = Modifier.fillMaxWidth(0.8f)
            ) {
                // The drawer content gets the same coroutine scope and drawer state as the
                // menu-click handlers below.
                with(HomeScreenDrawerContent(viewModel, scope, drawerState)) { Content() }
            }
        }
    ) {
        // Each screen gets a menu handler built from the shared scope and drawer state; any other
        // MainContent value shows nothing.
        when (viewModel.mainContent) {
            MainContent.Chat -> HomeContent(viewModel, homeMenuClick(scope, drawerState))
            MainContent.ImageEmployee -> ImageEmployeeScreen(viewModel, imageMenuClick(scope, drawerState))
            // The video and music screens also get the view model's pending conversation id for
            // their kind.
            MainContent.VideoEmployee -> VideoEmployeeScreen(
                videoMenuClick(scope, drawerState),
                viewModel.pendingVideoConversationId
            )
            MainContent.MusicEmployee -> MusicEmployeeScreen(
                musicMenuClick(scope, drawerState),
                viewModel.pendingMusicConversationId
            )
            else -> {}
        }
    }

    // Both callbacks clear the flag; the second also calls onLogout afterwards, so the dialog is
    // already marked closed when the caller reacts.
    if (viewModel.showAccountDialog) {
        AccountDialog(viewModel.user, { viewModel.showAccountDialog = false }) {
            viewModel.showAccountDialog = false
            onLogout()
        }
    }
    // The closing callback only clears the flag, which removes the page on the next recomposition.
    if (viewModel.showSubscribePage) {
        SubscribeScreen(viewModel.user, viewModel.plans) { viewModel.showSubscribePage = false }
    }
}

/**
 * Lays out the chat header, message area and input bar, and owns the launchers for permissions,
 * camera, file picking and the speech recognizer.
 */
@Composable
private fun HomeContent(
    viewModel: HomeViewModel,
    onMenuClick: () -> Unit
) {
    val context = LocalContext.current
    val role = viewModel.selectedRole
    // Falls back to a fixed title when no role is selected.
    val displayName = role?.displayName ?: "锦囊AI"
    val listState = rememberLazyListState()
    val showMoreMenu = remember { mutableStateOf(false) }

    // The camera or voice action that a tap asked for waits here for its permission.
    val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Each camera or voice tap requests its permission through this single launcher, and the
    // result goes to HomeContentPermissionResult together with the pending action holder.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = HomeContentPermissionResult(pendingPermissionAction)
    )

    // A cancelled capture delivers null and uploads nothing; the millisecond timestamp gives each
    // photo its own cache file name.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        if (bitmap != null) {
            val uploadFile = saveBitmapToCache(context, bitmap, "camera_${System.currentTimeMillis()}.jpg")
            viewModel.uploadFile(uploadFile, "image/jpeg")
        }
    }

    // A cancelled pick delivers null, and a failed copy also yields null, so neither uploads
    // anything.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            val uploadFile = copyUriToCache(context, uri)
            if (uploadFile != null) {
                // The MIME type is read again here and passed on as returned, which may be null.
                val mime = context.contentResolver.getType(uri)
                viewModel.uploadFile(uploadFile, mime)
            }
        }
    }

    // Created at most once per composition; null when the device has no recognition service, which
    // the voice button checks before use.
    val speechRecognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else null
    }
    // Released when the chat leaves composition, which also unbinds the recognition service.
    DisposableEffect(speechRecognizer) { onDispose { speechRecognizer?.destroy() } }

    // Restarts on a new message, a streaming state change, or a change in the last message's
    // content, so the list follows text as it streams in; with three messages it scrolls to index
    // 2.
    LaunchedEffect(viewModel.messages.size, viewModel.isStreaming, viewModel.messages.lastOrNull()?.content) {
        if (viewModel.messages.isNotEmpty()) {
            listState.animateScrollToItem(viewModel.messages.lastIndex)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.white)
            .statusBarsPadding()
    ) {
        // Fixed-height header with the drawer toggle on the left, the title centred and the more
        // menu on the right.
        Box(Modifier.fillMaxWidth().height(52.dp)) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onMenuClick)
                    .padding(8.dp)
            ) {
                SidebarToggleIcon()
            }
            Text(
                text = displayName,
                modifier = Modifier.align(Alignment.Center),
                color = AppColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The dropdown shares this Box with the icon button, so it opens anchored to the
            // button.
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)) {
                Box(
                    Modifier
                        .clip(CircleShape)
                        .clickable { showMoreMenu.value = true }
                        .padding(8.dp)
                ) {
                    Icon(
                        Icons.Outlined.MoreHoriz,
                        "更多",
                        tint = AppColors.textPrimary
                    )
                }
                DropdownMenu(
                    expanded = showMoreMenu.value,
                    onDismissRequest = { showMoreMenu.value = false }
                ) {
                    // The handler gets the menu state as well as the view model.
                    DropdownMenuItem(
                        text = { Text("清空会话") },
                        onClick = HomeContentNewConversationClick(viewModel, showMoreMenu),
                        leadingIcon = {
                            Icon(Icons.Outlined.CleaningServices, null, modifier = Modifier.size(18.dp))
                        }
                    )
                }
            }
        }

        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The welcome page needs both an empty history and a selected role; with no role, an
            // empty list is shown instead.
            if (viewModel.messages.isEmpty() && role != null) {
                RoleWelcomeScreen(
                    role = role,
                    onQuickAction = { viewModel.sendQuickMessage(it) },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    chatMessageItems(
                        viewModel.messages,
                        onCopy = HomeContentCopyMessage(viewModel, context),
                        onDelete = HomeContentDeleteMessage(viewModel),
                        onRegenerate = HomeContentRegenerateMessage(viewModel)
                    )
                }
            }
        }

        // The IME and navigation bar paddings keep the input bar above the keyboard and the system
        // navigation bar.
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding()) {
            // Input is disabled while a reply streams; the camera action is stored before the
            // permission request so the result handler can find it.
            ChatInputBar(
                text = viewModel.inputText,
                onTextChange = { viewModel.inputText = it },
                pendingAttachments = viewModel.pendingAttachments,
                enabled = !viewModel.isStreaming,
                onCameraClick = {
                    pendingPermissionAction.value = { cameraLauncher.launch(null) }
                    permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                },
                onAttachmentClick = { filePickerLauncher.launch(arrayOf("*/*")) },
                onVoiceClick = {
                    if (speechRecognizer == null) {
                        // Shown instead of asking for microphone permission when no recognizer
                        // exists.
                        Toast.makeText(context, "当前设备不支持语音识别", Toast.LENGTH_SHORT).show()
                    } else {
                        // Same order as the camera: store the action first, then request
                        // RECORD_AUDIO.
                        pendingPermissionAction.value = {
                            startSpeechRecognition(context, speechRecognizer, HomeContentVoiceText(viewModel))
                        }
                        permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                    }
                },
                onSend = { viewModel.sendMessage() },
                onRemoveAttachment = { viewModel.removeAttachment(it) }
            )
            Text(
                text = "内容由AI生成",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                color = AppColors.textTertiary,
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Writes the bitmap as JPEG at quality 90; use closes the stream even if compress throws.
 */
private fun saveBitmapToCache(context: Context, bitmap: Bitmap, name: String): File {
    val file = File(context.cacheDir, name)
    FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) }
    return file
}

/**
 * runCatching turns any exception into null. The first matching substring picks the extension, so
 * "image/png" gives .png, "application/pdf" gives .pdf, "text/plain" gives .txt, and "image/jpeg"
 * or a null type (read as "") gives .bin.
 */
private fun copyUriToCache(context: Context, uri: Uri): File? = runCatching {
    val mime = context.contentResolver.getType(uri).orEmpty()
    val ext = when {
        mime.contains("png") -> ".png"
        mime.contains("pdf") -> ".pdf"
        mime.contains("text") -> ".txt"
        else -> ".bin"
    }
    val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}$ext")
    // Streams the whole content into the cache file; use closes both streams.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
    file
}.getOrNull()

/**
 * Sets a new listener on every call, replacing the previous one, so each recognition run reports
 * only to its own onResult.
 */
private fun startSpeechRecognition(
    context: Context,
    speechRecognizer: SpeechRecognizer,
    onResult: (String) -> Unit
) {
    // Free-form model, Chinese language tag, no partial results, so text arrives only through
    // onResults.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINESE.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
    }
    speechRecognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        // The toast shows the platform's numeric error code.
        override fun onError(error: Int) {
            Toast.makeText(context, "语音识别失败($error)", Toast.LENGTH_SHORT).show()
        }

        // Takes the first candidate; a null bundle or empty list becomes "", and blank text is
        // dropped without calling onResult.
        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            if (text.isNotBlank()) onResult(text)
        }

        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    // Listening starts only after the listener is set, so no callback is missed.
    speechRecognizer.startListening(intent)
}
