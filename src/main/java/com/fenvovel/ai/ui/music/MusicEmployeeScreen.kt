/*
 * Builds the music-generation screen: a top bar with a sidebar toggle and a "new" menu, a gallery
 * of generated songs, and an input card for writing a request. All state lives in
 * MusicEmployeeViewModel; the screen reads its properties on each recomposition and passes its
 * methods down as callbacks. The input card appears only while nothing is generating and no
 * history record has the success status. A lifecycle observer pauses playback when the page pauses
 * or leaves composition. Voice input stores a pending action, asks for the microphone permission,
 * and the stored action then starts the shared SpeechRecognizer, whose first result goes to
 * VoiceTextAppender.
 */
package com.fenvovel.ai.ui.music

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.ai.data.repository.MusicRepository
import com.fenvovel.ai.ui.common.SidebarToggleIcon
import com.fenvovel.ai.ui.home.HomeContentPermissionResult
import com.fenvovel.ai.ui.theme.AppColors
import java.util.Locale

/**
 * Opens the conversation given by initialConversationId, or loads initial data when it is null,
 * and otherwise only renders view-model state and forwards user actions to it.
 */
@Composable
fun MusicEmployeeScreen(
    onMenuClick: () -> Unit,
    initialConversationId: Long? = null,
    viewModel: MusicEmployeeViewModel = viewModel()
) {
    val context = LocalContext.current
    // Uses plain remember, not rememberSaveable, so an open menu closes again after a
    // configuration change.
    var showMoreMenu by remember { mutableStateOf(false) }
    // 状态 20 表示已生成完成的记录
    val hasResults = viewModel.history.any { it.status == MusicRepository.STATUS_SUCCESS }
    // 生成中或已有结果时隐藏输入卡片
    val showInputCard = !viewModel.isGenerating && !hasResults

    // 页面进入 ON_PAUSE 时暂停播放
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                viewModel.pausePlayback()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Pausing here as well covers leaving the screen without an ON_PAUSE event, such as
        // navigating away inside the same activity, which would otherwise leave audio playing.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.pausePlayback()
        }
    }

    // 有会话 ID 时打开该会话，否则加载初始数据
    LaunchedEffect(initialConversationId) {
        // Runs again whenever the key changes; going from 5 to 7 opens conversation 7, and going
        // from 7 to null calls loadInitialData.
        if (initialConversationId != null) {
            viewModel.openConversation(initialConversationId)
        } else {
            viewModel.loadInitialData()
        }
    }

    // The voice action that a tap asked for waits here, and runs once the microphone is granted.
    val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result handler gets the same holder that onVoiceClick fills, and that holder is the only
    // link between the tap and the action that runs later.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = HomeContentPermissionResult(pendingPermissionAction)
    )

    // Created once per entry into composition and kept across recompositions. It is null when the
    // device has no recognition service, and onVoiceClick checks for that before using it.
    val speechRecognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else null
    }
    // Released when the screen leaves composition, which also unbinds the recognition service.
    DisposableEffect(speechRecognizer) { onDispose { speechRecognizer?.destroy() } }

    // Navigation-bar padding goes on the outer column only when the input card is hidden, because
    // the card's column adds its own. Applying it in both places would pad twice.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.white)
            .statusBarsPadding()
            .then(if (!showInputCard) Modifier.navigationBarsPadding() else Modifier)
    ) {
        // 顶部栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // Menu button on the left; it only calls onMenuClick and leaves the sidebar state to
            // the caller.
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
                text = "示例助手「音乐员工」",
                modifier = Modifier.align(Alignment.Center),
                color = AppColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
            ) {
                // The dropdown below is placed inside this same Box, so it drops down from the
                // three-dot button.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { showMoreMenu = true }
                        .padding(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.MoreHoriz,
                        contentDescription = "更多",
                        tint = AppColors.textPrimary
                    )
                }
                DropdownMenu(
                    expanded = showMoreMenu,
                    onDismissRequest = { showMoreMenu = false }
                ) {
                    // The menu closes before newConversation runs, so the next frame has no open
                    // menu whatever the view model does.
                    DropdownMenuItem(
                        text = { Text("新建") },
                        onClick = {
                            showMoreMenu = false
                            viewModel.newConversation()
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Add,
                                contentDescription = null
                            )
                        }
                    )
                }
            }
        }

        // weight(1f) gives the gallery all height not used by the top bar and the input card,
        // which keeps the card at the bottom.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The gallery gets playback state and actions straight from the view model; the skip
            // buttons move the given record 15 seconds back or forward through skipSeconds.
            MusicGallerySection(
                history = viewModel.history,
                isGenerating = viewModel.isGenerating,
                generationContext = viewModel.generationContext,
                latestResultIds = viewModel.latestResultIds,
                playingId = viewModel.playingId,
                playbackPositionMs = viewModel.playbackPositionMs,
                playbackDurationMs = viewModel.playbackDurationMs,
                isPlaying = viewModel.isPlaying,
                onTogglePlay = viewModel::togglePlay,
                onSeek = viewModel::seekTo,
                onSkipBackward = { viewModel.skipSeconds(it, -15) },
                onSkipForward = { viewModel.skipSeconds(it, 15) },
                onDownload = viewModel::downloadRecord
            )
        }

        // 输入卡片区域
        if (showInputCard) {
            // imePadding lifts the card above the soft keyboard while the title or prompt field is
            // being edited.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
            ) {
                // Builds the optional panel shown inside the input card; NONE yields null, which
                // leaves the card with no panel.
                val panelContent: (@Composable () -> Unit)? = when (viewModel.panel) {
                    MusicPanel.NONE -> null
                    MusicPanel.STYLE -> {
                        {
                            MusicStylePanel(
                                styleText = viewModel.styleText,
                                selectedTags = viewModel.selectedStyleTags,
                                onTagToggle = viewModel::toggleStyleTag,
                                onStyleTextChange = viewModel::updateStyleText
                            )
                        }
                    }
                    // The settings panel is also given the style text and tags, so edits there and
                    // in the style panel change the same view-model fields.
                    MusicPanel.SETTINGS -> {
                        {
                            MusicSettingsPanel(
                                voiceGender = viewModel.voiceGender,
                                styleWeight = viewModel.styleWeight,
                                creativity = viewModel.creativity,
                                styleText = viewModel.styleText,
                                selectedTags = viewModel.selectedStyleTags,
                                onVoiceGenderSelect = viewModel::selectVoiceGender,
                                onStyleWeightChange = viewModel::updateStyleWeight,
                                onCreativityChange = viewModel::updateCreativity,
                                onStyleTextChange = viewModel::updateStyleText,
                                onTagToggle = viewModel::toggleStyleTag
                            )
                        }
                    }
                }

                MusicInputCard(
                    songTitle = viewModel.songTitle,
                    onSongTitleChange = viewModel::updateSongTitle,
                    prompt = viewModel.prompt,
                    onPromptChange = viewModel::updatePrompt,
                    pointCost = viewModel.config.pointCost,
                    mode = viewModel.mode,
                    enabled = !viewModel.isGenerating,
                    onModeSelect = viewModel::selectMode,
                    onStyleClick = viewModel::toggleStylePanel,
                    onEnhanceClick = viewModel::insertSamplePrompt,
                    onVoiceClick = {
                        if (speechRecognizer == null) {
                            // Devices without a recognizer get a toast, and no permission request
                            // is made.
                            Toast.makeText(context, "当前设备不支持语音识别", Toast.LENGTH_SHORT).show()
                        } else {
                            // The action is stored before the launch because the permission result
                            // arrives asynchronously, after this click handler has returned.
                            pendingPermissionAction.value = {
                                startSpeechRecognition(context, speechRecognizer, VoiceTextAppender(viewModel))
                            }
                            permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                        }
                    },
                    onSend = viewModel::generate,
                    panelContent = panelContent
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
    }
}

/**
 * Starts a single listening session on the shared recognizer. It replaces any earlier listener and
 * passes only non-blank final text to onResult.
 */
private fun startSpeechRecognition(
    context: Context,
    speechRecognizer: SpeechRecognizer,
    onResult: (String) -> Unit
) {
    val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Asks for Chinese recognition; Locale.CHINESE gives the language tag "zh" with no region.
        putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINESE.toLanguageTag())
        // Partial results are off, so text arrives only through onResults and onPartialResults
        // stays empty.
        putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
    }
    speechRecognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        // The raw SpeechRecognizer error code is shown to the user; no retry is attempted.
        override fun onError(error: Int) {
            Toast.makeText(context, "语音识别失败($error)", Toast.LENGTH_SHORT).show()
        }
        override fun onResults(results: Bundle?) {
            // Takes only the first, top-ranked candidate. A null bundle or list gives an empty
            // string, and that string is dropped by the blank check.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            if (text.isNotBlank()) onResult(text)
        }
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    // Listening starts only after the listener is set, so every callback of this session reaches
    // the listener above.
    speechRecognizer.startListening(intent)
}
