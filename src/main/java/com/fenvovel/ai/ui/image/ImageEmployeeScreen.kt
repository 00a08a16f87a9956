/*
 * Builds an image-generation screen on top of a shared HomeViewModel. It loads image data once,
 * then works out a page state (idle, generating or result) from view-model flags and the message
 * list, and uses that state to swap the body content and show or hide the input area. A camera or
 * voice tap stores a pending action and then requests the matching runtime permission, and the
 * grant result goes to HomeContentPermissionResult together with that pending holder. Camera
 * previews and picked gallery files are written to the cache directory before being handed to
 * uploadImageReference. One SpeechRecognizer is kept for the whole screen, and recognized text is
 * appended to the prompt.
 */
package com.fenvovel.ai.ui.image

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.ui.common.SidebarToggleIcon
import com.fenvovel.ai.ui.home.HomeContentPermissionResult
import com.fenvovel.ai.ui.home.HomeViewModel
import com.fenvovel.ai.ui.theme.AppColors
import java.io.File
import java.util.Locale

/** 图片员工主页面，负责拼装导航栏、内容区和底部输入区。 */
@Composable
fun ImageEmployeeScreen(
    viewModel: HomeViewModel,
    onMenuClick: () -> Unit,
) {
    val context = LocalContext.current
    // Local flag for the overflow menu; it is lowered when the menu is dismissed or when a new
    // conversation is started.
    var showMoreMenu by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadImageEmployeeData()
    }

    // The camera or voice action that a tap asked for waits here, and runs once it is granted.
    val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The multiple-permission contract is used even though each tap asks for only one permission;
    // the result map and the pending holder both go to HomeContentPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = HomeContentPermissionResult(pendingPermissionAction)
    )

    // The preview contract gives back a bitmap, or null when the user cancels, and a null result
    // uploads nothing. The bitmap is re-encoded as JPEG under a timestamped cache name, which is
    // why the MIME type is fixed to image/jpeg.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap ->
            bitmap?.let {
                viewModel.uploadImageReference(
                    file = saveBitmapToCache(
                        context = context,
                        bitmap = it,
                        name = "ref_camera_${System.currentTimeMillis()}.jpg"
                    ),
                    mimeType = "image/jpeg"
                )
            }
        }
    )

    // Both a cancelled picker (null uri) and a failed copy (null file) return early without
    // uploading. The MIME type comes from the content resolver and may be null; it is passed on
    // unchanged.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            uri ?: return@rememberLauncherForActivityResult
            val file = copyUriToCache(context, uri) ?: return@rememberLauncherForActivityResult
            val mimeType = context.contentResolver.getType(uri)
            viewModel.uploadImageReference(file, mimeType)
        }
    )

    // 复用语音识别器，避免每次点击都重新创建系统语音能力。
    val speechRecognizer = remember {
        // If no recognition service is available this stays null, and the voice button then shows
        // a toast instead of asking for microphone permission.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else {
            null
        }
    }
    // Released when the screen leaves composition, which also unbinds the recognition service.
    DisposableEffect(speechRecognizer) { onDispose { speechRecognizer?.destroy() } }

    val displayPrompt = resolveImageDisplayPrompt(viewModel)
    val resultImageUrl = resolveImageResultUrl(viewModel)
    // Generating is true when the view model says so, or when the latest message is a streaming
    // assistant reply that has no image URL yet. For example, a streaming assistant message whose
    // only attachment is an .mp4 counts as generating.
    val isGenerating = viewModel.imageIsGenerating ||
        (viewModel.messages.lastOrNull()?.role == MessageRole.ASSISTANT &&
            viewModel.messages.lastOrNull()?.isStreaming == true &&
            resultImageUrl == null)
    // Generating is checked before Result, so while imageIsGenerating is true an image URL from an
    // earlier reply is hidden behind the generating panel.
    val pageState = when {
        isGenerating -> ImagePageState.Generating
        resultImageUrl != null -> ImagePageState.Result
        else -> ImagePageState.Idle
    }

    // Navigation-bar padding is added here only in Result, because in every other state the input
    // section is shown and applies that padding itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.white)
            .statusBarsPadding()
            .then(if (pageState == ImagePageState.Result) Modifier.navigationBarsPadding() else Modifier)
    ) {
        ImageEmployeeTopBar(
            onMenuClick = onMenuClick,
            showMoreMenu = showMoreMenu,
            onMoreMenuToggle = { showMoreMenu = it },
            onNewConversation = {
                showMoreMenu = false
                viewModel.newImageConversation()
            }
        )

        // The prompt header shows in both the generating and result states; isComplete becomes
        // true only once a result URL exists.
        if (pageState == ImagePageState.Generating || pageState == ImagePageState.Result) {
            ImagePromptHeader(
                prompt = displayPrompt,
                isComplete = pageState == ImagePageState.Result,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
            )
        }

        // weight(1f) gives this box all the height left between the header and the input section.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            when (pageState) {
                ImagePageState.Idle -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        ImageWelcomeHero()
                    }
                }
                ImagePageState.Generating -> {
                    ImageGeneratingPanel()
                }
                ImagePageState.Result -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // Result is chosen only when resultImageUrl is non-null, so orEmpty here
                        // only turns the nullable type into a String.
                        ImageResultCard(
                            imageUrl = resultImageUrl.orEmpty(),
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }
        }

        // The input section is hidden while a result is shown and is drawn compact while
        // generating.
        if (pageState != ImagePageState.Result) {
            ImageEmployeeInputSection(
                viewModel = viewModel,
                compact = pageState == ImagePageState.Generating,
                permissionLauncher = permissionLauncher,
                pendingPermissionAction = pendingPermissionAction,
                onCameraClick = { cameraLauncher.launch(null) },
                onGalleryClick = { galleryLauncher.launch(arrayOf("image/*")) },
                speechRecognizer = speechRecognizer
            )
        }
    }
}

/** 页面顶部栏，只负责菜单、标题和更多操作入口。 */
@Composable
private fun ImageEmployeeTopBar(
    onMenuClick: () -> Unit,
    showMoreMenu: Boolean,
    onMoreMenuToggle: (Boolean) -> Unit,
    onNewConversation: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 12.dp)
                .clip(CircleShape)
                .clickable(onClick = onMenuClick)
                .padding(8.dp)
        ) {
            SidebarToggleIcon()
        }

        Text(
            text = "锦囊AI「图片员工」",
            color = AppColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center)
        )

        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 8.dp)
        ) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onMoreMenuToggle(true) }
                    .padding(8.dp)
            ) {
                Icon(Icons.Outlined.MoreHoriz, "更多", tint = AppColors.textPrimary)
            }
            // The menu is anchored to the box at the end of the bar; dismissing it sends false
            // back to the caller, which clears showMoreMenu.
            DropdownMenu(
                expanded = showMoreMenu,
                onDismissRequest = { onMoreMenuToggle(false) }
            ) {
                DropdownMenuItem(
                    text = { Text("新建对话") },
                    leadingIcon = { Icon(Icons.Outlined.Add, null) },
                    onClick = onNewConversation
                )
            }
        }
    }
}

/** 底部输入区：设置面板、输入卡片和 AI 生成提示。 */
@Composable
private fun ImageEmployeeInputSection(
    viewModel: HomeViewModel,
    compact: Boolean,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingPermissionAction: MutableState<(() -> Unit)?>,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    speechRecognizer: SpeechRecognizer?
) {
    // Needed for the toast shown when voice recognition is unavailable and for starting
    // recognition.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
    ) {
        // The ratio and quality panel appears only while imageShowSettings is true; the ratio chip
        // in the input card flips it through toggleImageSettings.
        if (viewModel.imageShowSettings) {
            ImageSettingsPanel(
                ratios = viewModel.imageConfig.ratios,
                selectedRatio = viewModel.imageSelectedRatio,
                selectedQuality = viewModel.imageSelectedQuality,
                onRatioSelect = viewModel::selectImageRatio,
                onQualitySelect = viewModel::selectImageQuality,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        // Sending is disabled only by imageIsGenerating, not by the streaming-based check the
        // screen uses to pick its page state.
        ImageInputCard(
            prompt = viewModel.imagePrompt,
            onPromptChange = viewModel::updateImagePrompt,
            pointCost = viewModel.imageConfig.pointCost,
            selectedRatio = viewModel.imageSelectedRatio,
            referenceImageUrl = viewModel.imageReferenceUrl,
            onRemoveReference = viewModel::removeImageReference,
            onSend = viewModel::generateImage,
            enabled = !viewModel.imageIsGenerating,
            compact = compact,
            onRatioClick = viewModel::toggleImageSettings,
            onCameraClick = {
                pendingPermissionAction.value = onCameraClick
                permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            },
            onGalleryClick = onGalleryClick,
            onVoiceClick = {
                if (speechRecognizer == null) {
                    // Returns before anything is stored or requested, so no microphone permission
                    // prompt appears on devices without recognition.
                    Toast.makeText(context, "当前设备不支持语音识别", Toast.LENGTH_SHORT).show()
                    return@ImageInputCard
                }
                pendingPermissionAction.value = {
                    startSpeechRecognition(
                        context = context,
                        speechRecognizer = speechRecognizer,
                        onResult = { text -> viewModel.appendImageVoiceText(text) }
                    )
                }
                permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            },
            onEnhanceClick = viewModel::insertImageSamplePrompt
        )

        Text(
            text = "内容由AI生成",
            color = AppColors.textTertiary,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp)
        )
    }
}

/** 页面提示词优先使用本轮正在提交的提示词，其次回退到最近一条用户消息。 */
private fun resolveImageDisplayPrompt(viewModel: HomeViewModel): String {
    // A blank active prompt falls through to the content of the latest user message. For example,
    // "  " with no user message at all gives "".
    return viewModel.imageActivePrompt.takeIf { it.isNotBlank() }
        ?: viewModel.messages.lastOrNull { it.role == MessageRole.USER }?.content
        ?: ""
}

/**
 * Only the latest assistant message is checked. Its first attachment whose URL contains none of
 * .mp4, .mov or .webm (in any letter case, anywhere in the string) is returned: "clip.MP4?x" is
 * skipped and "img.png" is taken. If that message has no such URL the result is null, even when
 * older replies had images.
 */
private fun resolveImageResultUrl(viewModel: HomeViewModel): String? {
    return viewModel.messages
        .lastOrNull { it.role == MessageRole.ASSISTANT }
        ?.attachmentUrls
        ?.firstOrNull { url ->
            !url.contains(".mp4", ignoreCase = true) &&
                !url.contains(".mov", ignoreCase = true) &&
                !url.contains(".webm", ignoreCase = true)
        }
}

/**
 * Compresses to JPEG at quality 90 into the cache directory; an existing file with the same name
 * is overwritten, and use closes the stream. Exceptions are not caught here.
 */
private fun saveBitmapToCache(context: Context, bitmap: Bitmap, name: String): File {
    return File(context.cacheDir, name).also { file ->
        file.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        }
    }
}

/**
 * runCatching turns any exception from the resolver or from file I/O into null, which the gallery
 * callback treats as "do not upload".
 */
private fun copyUriToCache(context: Context, uri: Uri): File? {
    return runCatching {
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // Only a MIME type containing "png" keeps a .png suffix. Any other type, including a null
        // type (made empty by orEmpty) or image/webp, is named .jpg.
        val extension = when {
            mimeType.contains("png") -> ".png"
            else -> ".jpg"
        }
        val file = File(context.cacheDir, "ref_upload_${System.currentTimeMillis()}$extension")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        file
    }.getOrNull()
}

/**
 * The shared recognizer is reused on every call, so each call replaces the listener set by the
 * previous one before it starts listening.
 */
private fun startSpeechRecognition(
    context: Context,
    speechRecognizer: SpeechRecognizer,
    onResult: (String) -> Unit
) {
    // Asks for free-form dictation in Chinese. Partial results are turned off, so text arrives
    // only through onResults.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINESE.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
    }

    speechRecognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        // The numeric SpeechRecognizer error code is shown as-is in the toast.
        override fun onError(error: Int) {
            Toast.makeText(context, "语音识别失败($error)", Toast.LENGTH_SHORT).show()
        }
        override fun onResults(results: Bundle?) {
            // Takes the first candidate in the recognition list; a missing bundle, a missing list
            // or an empty list all become an empty string.
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            // Blank text is dropped, so a silent or empty recognition leaves the prompt unchanged.
            if (text.isNotBlank()) {
                onResult(text)
            }
        }
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })

    // Called after setRecognitionListener so this session's callbacks reach the listener just
    // installed; SpeechRecognizer calls are expected on the main thread.
    speechRecognizer.startListening(intent)
}
