/*
 * Builds the video-generation screen, switching between a welcome view, a generating panel and a
 * result card, and sending prompt, media, settings and voice input back to the view model. Each
 * recomposition re-derives the display prompt, the result video URL and the page state from the
 * view model's fields and messages. To pick media, the requested slot is saved in pendingTarget
 * before the document picker opens, and the picker callback copies the chosen content into the
 * cache and uploads it with that slot. For voice, a tap saves a recognition action in
 * pendingPermissionAction and then asks for RECORD_AUDIO; the permission launcher's result handler
 * was built with that holder. One SpeechRecognizer is kept for the screen's lifetime and destroyed
 * when the screen leaves composition.
 */
package com.fenvovel.ai.ui.video

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.common.SidebarToggleIcon
import com.fenvovel.ai.ui.home.HomeContentPermissionResult
import com.fenvovel.ai.ui.theme.AppColors
import java.io.File
import java.util.Locale

/**
 * Prompt, result URL and page state are plain locals computed on every recomposition, so the
 * layout follows the view model with no local copies to keep in sync.
 */
@Composable
fun VideoEmployeeScreen(
    onMenuClick: () -> Unit,
    initialConversationId: Long? = null,
    viewModel: VideoEmployeeViewModel = viewModel()
) {
    val context = LocalContext.current
    // Kept at screen level so the new-conversation action can close the menu as well as open a new
    // conversation.
    val showMoreMenu = remember { mutableStateOf(false) }
    // OpenDocument hands back only a Uri, so the slot the pick was for has to be remembered here
    // across the picker round trip.
    val pendingTarget = remember { mutableStateOf<VideoUploadTarget?>(null) }

    // Keyed on initialConversationId, so it runs on first composition and again whenever the id
    // changes; a null id loads the initial data instead of opening a conversation.
    LaunchedEffect(initialConversationId) {
        if (initialConversationId != null) {
            viewModel.openConversation(initialConversationId)
        } else {
            viewModel.loadInitialData()
        }
    }

    // The voice action that a tap asked for waits here, and runs once the microphone is granted.
    val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The state holder itself is passed, so the handler can read an action that is stored after
    // this launcher was created.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = HomeContentPermissionResult(pendingPermissionAction)
    )

    // Its input is the MIME filter array built in onPickMedia.
    val mediaPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        val target = pendingTarget.value
        // Cleared before the null checks, so a cancelled pick (null uri) also resets the slot and
        // a later pick starts clean.
        pendingTarget.value = null
        if (uri != null && target != null) {
            // If the copy fails, nothing is uploaded and no message is shown.
            val file = copyUriToCache(context, uri) ?: return@rememberLauncherForActivityResult
            // The type is read from the source Uri, not from the cached copy, and may be null, in
            // which case null is passed on.
            val mime = context.contentResolver.getType(uri)
            viewModel.uploadMedia(file, mime, target)
        }
    }

    // Null when the device has no recognition service; the voice button checks for this before
    // asking for permission.
    val speechRecognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else {
            null
        }
    }
    // Released when the screen leaves composition, which also unbinds the recognition service.
    DisposableEffect(speechRecognizer) { onDispose { speechRecognizer?.destroy() } }

    val displayPrompt = resolveVideoDisplayPrompt(viewModel)

    val resultVideoUrl = resolveVideoResultUrl(viewModel)

    // A streaming assistant reply without a video yet still counts as generating
    val lastAssistant = viewModel.messages.lastOrNull()
    // Example: the view model flag is false, but the last message is a streaming assistant reply
    // with no video attachment yet, so the page counts as generating; once a video URL shows up in
    // that reply, this clause turns false.
    val isGenerating = viewModel.isGenerating ||
        (lastAssistant?.role == MessageRole.ASSISTANT &&
            lastAssistant.isStreaming &&
            resultVideoUrl == null)

    // Generating is tested first, so an ongoing generation hides a video that is already present
    // in the last assistant reply.
    val pageState = when {
        isGenerating -> VideoPageState.Generating
        resultVideoUrl != null -> VideoPageState.Result
        else -> VideoPageState.Idle
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.white)
            .statusBarsPadding()
            .then(
                if (pageState == VideoPageState.Result) {
                    // Only Result pads for the navigation bar here, because in the other states
                    // the input section at the bottom applies that padding itself.
                    Modifier.navigationBarsPadding()
                } else {
                    Modifier
                }
            )
    ) {
        VideoEmployeeTopBar(
            onMenuClick = onMenuClick,
            showMoreMenu = showMoreMenu.value,
            onMoreMenuToggle = { showMoreMenu.value = it },
            onNewConversation = {
                showMoreMenu.value = false
                viewModel.newConversation()
            }
        )

        // During generation the header shows only the prompt; the chevron and the generation
        // parameters appear only with a result.
        if (pageState == VideoPageState.Generating || pageState == VideoPageState.Result) {
            VideoPromptHeader(
                prompt = displayPrompt,
                showChevron = pageState == VideoPageState.Result,
                generationInfo = if (pageState == VideoPageState.Result) {
                    viewModel.activeGenerationParams
                } else {
                    null
                },
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            when (pageState) {
                VideoPageState.Idle -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        VideoWelcomeHero()
                    }
                }
                VideoPageState.Generating -> {
                    VideoGeneratingPanel()
                }
                VideoPageState.Result -> {
                    // Result is chosen only when resultVideoUrl is non-null, so the empty-string
                    // fallback below only satisfies the type.
                    VideoResultCard(
                        videoUrl = resultVideoUrl ?: "",
                        coverUrl = viewModel.activeVideoRecord?.coverUrl,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }

        // The input section is shown in every state except Result.
        if (pageState != VideoPageState.Result) {
            VideoEmployeeInputSection(
                viewModel = viewModel,
                onPickMedia = { target ->
                    pendingTarget.value = target
                    val types = when (target) {
                        VideoUploadTarget.REF_VIDEO,
                        VideoUploadTarget.SUBJECT_VIDEO -> arrayOf("video/*")
                        else -> arrayOf("image/*")
                    }
                    mediaPickerLauncher.launch(types)
                },
                permissionLauncher = permissionLauncher,
                pendingPermissionAction = pendingPermissionAction,
                speechRecognizer = speechRecognizer
            )
        }
    }
}

@Composable
private fun VideoEmployeeTopBar(
    onMenuClick: () -> Unit,
    showMoreMenu: Boolean,
    onMoreMenuToggle: (Boolean) -> Unit,
    onNewConversation: () -> Unit
) {
    // Three children share one fixed-height bar, aligned to the start, the center and the end.
    Box(modifier = Modifier.fillMaxWidth().height(52.dp)) {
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
        // Centered on the whole bar, not on the space left between the side buttons, so the title
        // stays put whatever the side widths are.
        Text(
            text = "锦囊AI「视频员工」",
            modifier = Modifier.align(Alignment.Center),
            color = AppColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onMoreMenuToggle(true) }
                    .padding(8.dp)
            ) {
                Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多", tint = AppColors.textPrimary)
            }
            // Anchored to the end-aligned Box. Dismissing the menu reports false, so the screen's
            // state stays the only source of whether it is open.
            DropdownMenu(expanded = showMoreMenu, onDismissRequest = { onMoreMenuToggle(false) }) {
                DropdownMenuItem(
                    text = { Text("新对话") },
                    onClick = onNewConversation,
                    leadingIcon = { Icon(Icons.Outlined.Add, null, tint = AppColors.textPrimary) }
                )
            }
        }
    }
}

/**
 * Stacks the optional settings panel above the input card and the footer notice, and pads for both
 * the keyboard and the navigation bar.
 */
@Composable
private fun VideoEmployeeInputSection(
    viewModel: VideoEmployeeViewModel,
    onPickMedia: (VideoUploadTarget) -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingPermissionAction: MutableState<(() -> Unit)?>,
    speechRecognizer: SpeechRecognizer?
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
    ) {
        // Subject uploads from the panel reuse the screen's picker path with the SUBJECT slots, so
        // they come back through the same upload callback.
        if (viewModel.showSettings) {
            VideoSettingsPanel(
                config = viewModel.config,
                selectedRatio = viewModel.selectedRatio,
                selectedDuration = viewModel.selectedDuration,
                selectedResolution = viewModel.selectedResolution,
                bgmEnabled = viewModel.bgmEnabled,
                subjectImageUrls = viewModel.subjectImageUrls,
                subjectVideoUrls = viewModel.subjectVideoUrls,
                selectedPublicMaterials = viewModel.selectedPublicMaterials,
                onClose = viewModel::closeSettings,
                onSelectRatio = viewModel::selectRatio,
                onSelectDuration = viewModel::selectDuration,
                onSelectResolution = viewModel::selectResolution,
                onToggleBgm = viewModel::toggleBgm,
                onUploadSubjectImage = { onPickMedia(VideoUploadTarget.SUBJECT_IMAGE) },
                onUploadSubjectVideo = { onPickMedia(VideoUploadTarget.SUBJECT_VIDEO) },
                onRemoveSubjectImage = viewModel::removeSubjectImage,
                onRemoveSubjectVideo = viewModel::removeSubjectVideo,
                onTogglePublicMaterial = viewModel::togglePublicMaterial,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
        // The card is enabled according to the view model flag alone, not the screen's wider
        // isGenerating that also counts streaming replies. On a voice tap the recognition action
        // is stored before the permission request starts, so it is already waiting when the result
        // arrives.
        VideoInputCard(
            prompt = viewModel.prompt,
            onPromptChange = viewModel::updatePrompt,
            pointCost = viewModel.config.pointCost,
            mode = viewModel.mode,
            firstFrameUrl = viewModel.firstFrameUrl,
            lastFrameUrl = viewModel.lastFrameUrl,
            refImageUrl = viewModel.refImageUrl,
            refVideoUrl = viewModel.refVideoUrl,
            enabled = !viewModel.isGenerating,
            onModeSelect = viewModel::selectMode,
            onSlotPick = onPickMedia,
            onSlotRemove = viewModel::removeMedia,
            onSettingsClick = viewModel::toggleSettings,
            onEnhanceClick = viewModel::insertSamplePrompt,
            onVoiceClick = {
                if (speechRecognizer == null) {
                    // Without a recognizer, the user gets a toast and no permission request is
                    // made.
                    Toast.makeText(context, "当前设备不支持语音识别", Toast.LENGTH_SHORT).show()
                    // Leaves only the click lambda, not the composable.
                    return@VideoInputCard
                }
                pendingPermissionAction.value = {
                    startSpeechRecognition(context, speechRecognizer, VoiceTextAppender(viewModel))
                }
                permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            },
            onSend = { viewModel.generate() }
        )
        Text(
            text = "内容由AI生成",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            color = AppColors.textTertiary,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Prefers the active prompt. Otherwise it falls back to the content of the last user message, and
 * to an empty string if there is none.
 */
private fun resolveVideoDisplayPrompt(viewModel: VideoEmployeeViewModel): String {
    if (viewModel.activePrompt.isNotBlank()) return viewModel.activePrompt
    return viewModel.messages.lastOrNull { it.role == MessageRole.USER }?.content.orEmpty()
}

private fun resolveVideoResultUrl(viewModel: VideoEmployeeViewModel): String? {
    // Only the latest assistant message is checked, so a video in an earlier reply is not shown if
    // the newest reply has none.
    val last = viewModel.messages.lastOrNull { it.role == MessageRole.ASSISTANT } ?: return null
    // Takes the first attachment that MediaUrlResolver classifies as a video; null if none
    // qualifies.
    return last.attachmentUrls.firstOrNull { MediaUrlResolver.isVideoUrl(it) }
}

/**
 * Any exception thrown while copying makes the function return null instead of a file.
 */
private fun copyUriToCache(context: Context, uri: Uri): File? {
    return runCatching {
        val mime = context.contentResolver.getType(uri).orEmpty()
        // The substring checks run in order. For example, "image/jpeg" gives .jpg,
        // "video/quicktime" gives .mov, "video/webm" misses the named cases and gets .mp4 from the
        // video prefix, and a missing type (read as an empty string) gets .jpg.
        val ext = when {
            mime.contains("png") -> ".png"
            mime.contains("jpeg") || mime.contains("jpg") -> ".jpg"
            mime.contains("webp") -> ".webp"
            mime.contains("mp4") -> ".mp4"
            mime.contains("quicktime") -> ".mov"
            mime.startsWith("video") -> ".mp4"
            else -> ".jpg"
        }
        // Saved in the app cache directory under a name built from the current millisecond time.
        val file = File(context.cacheDir, "video_upload_${System.currentTimeMillis()}$ext")
        // Both streams are closed by use, even if the copy throws partway through.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        file
    }.getOrNull()
}

/**
 * Sets a new listener on every call, so only the latest onResult receives text; the listener must
 * be set before listening starts.
 */
private fun startSpeechRecognition(
    context: Context,
    speechRecognizer: SpeechRecognizer,
    onResult: (String) -> Unit
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Partial results are turned off, so recognized text arrives only through onResults.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINESE.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
    }
    speechRecognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        // Shows the recognizer's numeric error code in a short toast; nothing is retried.
        override fun onError(error: Int) {
            Toast.makeText(context, "语音识别失败($error)", Toast.LENGTH_SHORT).show()
        }
        override fun onResults(results: Bundle?) {
            // Takes the top candidate from RESULTS_RECOGNITION. A missing bundle, an empty list or
            // a blank string gives no callback at all.
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            if (text.isNotBlank()) onResult(text)
        }
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })
    // Called after the listener is set, so the first callbacks of this session reach it.
    speechRecognizer.startListening(intent)
}
