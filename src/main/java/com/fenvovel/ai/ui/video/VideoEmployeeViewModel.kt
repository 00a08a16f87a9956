/*
 * Drives a video-generation chat screen. It holds Compose state for the prompt, mode, settings and
 * uploaded media, turns that state into a VideoGenerateRequest, submits it, and polls until the
 * video is finished. It also mirrors the server-side conversation into messages. A conversation is
 * created lazily on the first generate. The reload and polling results compare against
 * currentConversationId, so work that finishes after a switch does not overwrite the newer
 * conversation's list or record. Opening a conversation runs resolveActiveRecord, which restores
 * the prompt and parameters of its latest video. Repository failures surface as toasts, not
 * exceptions.
 */
package com.fenvovel.ai.ui.video

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.ai.FenvoVelApplication
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.model.ChatMessage
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.model.VideoConfig
import com.fenvovel.ai.data.model.VideoMode
import com.fenvovel.ai.data.model.VideoRecord
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.data.network.dto.VideoGenerateRequest
import java.io.File
import kotlinx.coroutines.launch

class VideoEmployeeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Requires the Application to be FenvoVelApplication; any other Application subclass fails
     * this cast when the view model is constructed.
     */
    private val container = (application as FenvoVelApplication).appContainer
    private val videoRepository = container.videoRepository
    private val fileRepository = container.fileRepository
    private val userRepository = container.userRepository
    private val chatRepository = container.chatRepository

    /**
     * Replaced wholesale by reloadMessages, and also changed locally by deleteMessage and
     * newConversation.
     */
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf<ChatMessage>()
    var prompt by mutableStateOf("")
        private set
    var mode by mutableStateOf(VideoMode.FRAME)
        private set
    var showSettings by mutableStateOf(false)
        private set
    var config by mutableStateOf(VideoConfig())
        private set
    var user by mutableStateOf(UserInfo("", ""))
        private set
    var isGenerating by mutableStateOf(false)
        private set
    var isUploading by mutableStateOf(false)
        private set
    /**
     * The next three fields describe the generation shown for the current conversation. generate
     * sets them, resolveActiveRecord restores them, and openConversation and newConversation clear
     * them.
     */
    var activePrompt by mutableStateOf("")
        private set
    var activeGenerationParams by mutableStateOf<VideoGenerationParams?>(null)
        private set
    var activeVideoRecord by mutableStateOf<VideoRecord?>(null)
        private set

    /**
     * These settings go into every request. resetVideoInput does not touch them, so they carry
     * over to the next generation.
     */
    var selectedRatio by mutableStateOf("16:9")
        private set
    var selectedDuration by mutableStateOf(4)
        private set
    var selectedResolution by mutableStateOf("480p")
        private set
    var bgmEnabled by mutableStateOf(true)
        private set

    /**
     * Each slot holds one uploaded URL, and a new upload to the same target overwrites it.
     * resetVideoInput clears all four after each submit.
     */
    var firstFrameUrl by mutableStateOf<String?>(null)
        private set
    var lastFrameUrl by mutableStateOf<String?>(null)
        private set
    var refImageUrl by mutableStateOf<String?>(null)
        private set
    var refVideoUrl by mutableStateOf<String?>(null)
        private set
    /**
     * These lists only grow through uploads or toggles and are not cleared by resetVideoInput, so
     * their entries persist across generations.
     */
    val subjectImageUrls = mutableStateListOf<String>()
    val subjectVideoUrls = mutableStateListOf<String>()
    val selectedPublicMaterials = mutableStateListOf<String>()

    /**
     * Stays null until ensureVideoConversation creates a conversation or openConversation assigns
     * one. It is a plain field, so changing it alone does not recompose the UI.
     */
    private var currentConversationId: Long? = null

    fun updatePrompt(value: String) { prompt = value }
    fun appendVoiceText(text: String) {
        // For example, a prompt of "sunset  " plus the text "waves" gives "sunset waves". A blank
        // prompt is simply replaced by the text.
        prompt = if (prompt.isBlank()) text else prompt.trimEnd() + " " + text
    }
    fun selectMode(value: VideoMode) { mode = value }
    fun toggleSettings() { showSettings = !showSettings }
    fun closeSettings() { showSettings = false }
    fun selectRatio(ratio: String) { selectedRatio = ratio }
    fun selectDuration(duration: Int) { selectedDuration = duration }
    fun selectResolution(resolution: String) { selectedResolution = resolution }
    fun toggleBgm(enabled: Boolean) { bgmEnabled = enabled }

    fun insertSamplePrompt() {
        prompt = "黄昏的海边，海浪轻拍沙滩，一只海鸥掠过金色天空，电影感镜头缓缓推进"
    }

    /**
     * Config and user load one after another. Messages reload only when a conversation id was
     * already set; otherwise the list is left untouched.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            videoRepository.loadConfig().onSuccess { config = it }
            userRepository.loadUserInfo().onSuccess { user = it }
            val convId = currentConversationId
            if (convId != null) {
                reloadMessages(convId)
                resolveActiveRecord()
            }
        }
    }

    fun openConversation(conversationId: Long) {
        // Skips the reload only when the same conversation already has messages. An empty list is
        // loaded again, so a failed or empty first load can be retried.
        if (currentConversationId == conversationId && messages.isNotEmpty()) {
            return
        }
        viewModelScope.launch {
            videoRepository.loadConfig().onSuccess { config = it }
            userRepository.loadUserInfo().onSuccess { user = it }
            // The id is assigned after the two loads resume, so reloadMessages below passes its
            // conversation check for this id.
            currentConversationId = conversationId
            isGenerating = false
            activePrompt = ""
            activeGenerationParams = null
            activeVideoRecord = null
            reloadMessages(conversationId)
            resolveActiveRecord()
        }
    }

    /**
     * 根据当前会话里最后一条助手消息 attachmentUrls 中的视频地址，
     * 找到对应的 VideoRecord，补齐 activeVideoRecord、activePrompt 和生成参数。
     */
    private suspend fun resolveActiveRecord() {
        // Needs an assistant message carrying a video URL; without one, the active fields keep
        // their current values.
        val lastAssistant = messages.lastOrNull { it.role == MessageRole.ASSISTANT } ?: return
        val videoUrl = lastAssistant.attachmentUrls?.firstOrNull { url ->
            MediaUrlResolver.isVideoUrl(url)
        } ?: return
        // The last user message's trimmed text is the fallback key for matching by prompt.
        val userPrompt = messages.lastOrNull { it.role == MessageRole.USER }?.content?.trim().orEmpty()
        // 历史列表里依次按文件名、提示词匹配 record，都不匹配时取第一条
        videoRepository.loadHistory(1, 20).onSuccess { records ->
            val matched = records.find { record ->
                val recordFileName = record.videoUrl?.substringAfterLast('/').orEmpty()
                // Example: a record URL ending in "/abc.mp4" yields "abc.mp4", which matches any
                // attachment URL containing it. A blank name is excluded because every string
                // contains the empty string.
                recordFileName.isNotBlank() && videoUrl.contains(recordFileName)
            } ?: records.find { record ->
                userPrompt.isNotBlank() && record.prompt.trim() == userPrompt
            } ?: records.firstOrNull()
            // Only the first page of 20 history records is searched. A failed history load leaves
            // everything unchanged.
            if (matched != null) {
                activeVideoRecord = matched
                // activeVideoRecord is always replaced, but the prompt and parameters are filled
                // only when empty, so values already set by generate are kept.
                if (activePrompt.isBlank()) activePrompt = matched.prompt
                if (activeGenerationParams == null) {
                    activeGenerationParams = VideoGenerationParams.fromRecord(matched)
                }
            }
        }
    }

    fun refreshUserPoints() {
        viewModelScope.launch {
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    /**
     * Single-slot targets overwrite their URL, while the subject targets append to their lists.
     */
    fun uploadMedia(file: File, mimeType: String?, target: VideoUploadTarget) {
        viewModelScope.launch {
            isUploading = true
            fileRepository.uploadFile(file, mimeType)
                .onSuccess { url ->
                    when (target) {
                        VideoUploadTarget.FIRST_FRAME -> firstFrameUrl = url
                        VideoUploadTarget.LAST_FRAME -> lastFrameUrl = url
                        VideoUploadTarget.REF_IMAGE -> refImageUrl = url
                        VideoUploadTarget.REF_VIDEO -> refVideoUrl = url
                        VideoUploadTarget.SUBJECT_IMAGE -> subjectImageUrls.add(url)
                        VideoUploadTarget.SUBJECT_VIDEO -> subjectVideoUrls.add(url)
                    }
                }
                .onFailure { showToast(it.message ?: "上传失败") }
            // Cleared after both success and failure, once the upload call has returned.
            isUploading = false
        }
    }

    /**
     * Subject targets fall through to the else branch and are removed by URL through
     * removeSubjectImage or removeSubjectVideo.
     */
    fun removeMedia(target: VideoUploadTarget) {
        when (target) {
            VideoUploadTarget.FIRST_FRAME -> firstFrameUrl = null
            VideoUploadTarget.LAST_FRAME -> lastFrameUrl = null
            VideoUploadTarget.REF_IMAGE -> refImageUrl = null
            VideoUploadTarget.REF_VIDEO -> refVideoUrl = null
            else -> Unit
        }
    }

    fun removeSubjectImage(url: String) {
        subjectImageUrls.remove(url)
    }

    fun removeSubjectVideo(url: String) {
        subjectVideoUrls.remove(url)
    }

    fun togglePublicMaterial(url: String) {
        // remove returns false when the URL is absent, so a call either deselects the URL or adds
        // it once; duplicates never build up.
        if (!selectedPublicMaterials.remove(url)) {
            selectedPublicMaterials.add(url)
        }
    }

    /**
     * The checks run in order: blank prompt, generation in progress, points, then reference
     * inputs. For example, with 5 points and a pointCost of 10, it toasts and sends nothing.
     */
    fun generate() {
        val text = prompt.trim()
        if (text.isEmpty()) {
            showToast("请输入视频描述")
            return
        }
        if (isGenerating) return
        if (user.points < config.pointCost) {
            showToast("积分不足，需要 ${config.pointCost} 积分")
            return
        }
        // Reference mode without any reference toasts in buildRequest and sends nothing.
        if (mode == VideoMode.REFERENCE && buildRequest(text, null) == null) return

        viewModelScope.launch {
            isGenerating = true
            showSettings = false
            // ensureVideoConversation has already shown the toast when creation fails.
            val conversationId = ensureVideoConversation() ?: run {
                isGenerating = false
                return@launch
            }
            // The request is rebuilt with the real conversation id from the same state validated
            // above.
            val request = buildRequest(text, conversationId) ?: run {
                isGenerating = false
                return@launch
            }
            activePrompt = text
            // Snapshots the settings before resetVideoInput clears the frame URLs, so the hasX
            // flags reflect what was actually sent.
            activeGenerationParams = VideoGenerationParams(
                ratio = selectedRatio,
                mode = mode,
                duration = selectedDuration,
                resolution = selectedResolution,
                bgmEnabled = bgmEnabled,
                hasFirstFrame = firstFrameUrl != null,
                hasLastFrame = lastFrameUrl != null,
                hasRefImage = refImageUrl != null,
                hasRefVideo = refVideoUrl != null
            )
            // Runs only after the request was built, because the request reads the URLs cleared
            // here.
            resetVideoInput()

            videoRepository.generate(request)
                .onSuccess { videoId ->
                    refreshUserPoints()
                    // Flags the last assistant message as streaming while polling runs; the
                    // reloads that follow replace the whole list with server data.
                    reloadMessages(conversationId, markAssistantStreaming = true)
                    // A conversation opened or started meanwhile keeps its own record and state.
                    videoRepository.pollUntilDone(videoId)
                        .onSuccess { record ->
                            if (currentConversationId == conversationId) activeVideoRecord = record
                            reloadMessages(conversationId)
                            refreshUserPoints()
                        }
                        .onFailure {
                            reloadMessages(conversationId)
                            showToast(it.message ?: "生成失败")
                            refreshUserPoints()
                        }
                    // While this conversation is shown, the flag is cleared only after polling ends
                    // either way. Until then, calls to generate() return early.
                    if (currentConversationId == conversationId) isGenerating = false
                }
                .onFailure {
                    // A failed submission always clears the flag, unlike the polling path, which
                    // clears it only for the still-shown conversation.
                    reloadMessages(conversationId)
                    showToast(it.message ?: "提交失败")
                    isGenerating = false
                }
        }
    }

    /**
     * No server call is made here; the next generate creates a conversation through
     * ensureVideoConversation. The prompt, settings and media are kept.
     */
    fun newConversation() {
        currentConversationId = null
        messages.clear()
        isGenerating = false
        activePrompt = ""
        activeGenerationParams = null
        activeVideoRecord = null
    }

    /** 删除指定下标的消息（本地 + 服务端） */
    fun deleteMessage(index: Int) {
        // The message is captured before launching, so onSuccess removes this exact object rather
        // than whatever now sits at the index.
        val msg = messages.getOrNull(index) ?: return
        viewModelScope.launch {
            val msgId = msg.id
            if (msgId == null) {
                // 无 id 的消息仅在本地删除
                messages.removeAt(index)
                return@launch
            }
            chatRepository.deleteMessage(msgId)
                // Removed by identity: the list may have been reloaded or cleared meanwhile.
                .onSuccess { messages.remove(msg) }
                .onFailure { showToast(it.message ?: "删除失败") }
        }
    }

    /**
     * Public and suspending, so callers must be inside a coroutine. Marking a message as streaming
     * is the only change applied on top of the loaded data.
     */
    suspend fun reloadMessages(conversationId: Long, markAssistantStreaming: Boolean = false) {
        // When loading fails, the current list is left as it is, and so is the list of a
        // conversation opened meanwhile. Otherwise the whole list is replaced.
        chatRepository.loadMessages(conversationId).onSuccess { loaded ->
            if (currentConversationId != conversationId) return@onSuccess
            messages.clear()
            messages.addAll(loaded)
            if (markAssistantStreaming) {
                val last = messages.lastOrNull()
                if (last?.role == MessageRole.ASSISTANT) {
                    // Uses set with a copy instead of mutating the element, so the snapshot list
                    // registers the change.
                    messages[messages.lastIndex] = last.copy(isStreaming = true)
                }
            }
        }
    }

    private suspend fun ensureVideoConversation(): Long? {
        // Reuses the current id; a new conversation is created only when none is set, and its id
        // is stored before being returned.
        currentConversationId?.let { return it }
        return chatRepository.createConversation(VIDEO_EMPLOYEE_ROLE_ID).onSuccess { conversationId ->
            currentConversationId = conversationId
        }.onFailure {
            showToast(it.message ?: "创建会话失败")
        }.getOrNull()
    }

    private fun buildRequest(text: String, conversationId: Long?): VideoGenerateRequest? {
        return when (mode) {
            // Frame mode never yields null, and either frame URL may be null.
            VideoMode.FRAME -> VideoGenerateRequest(
                prompt = text,
                mode = mode.value,
                ratio = selectedRatio,
                duration = selectedDuration,
                resolution = selectedResolution,
                bgm = bgmEnabled,
                firstFrameUrl = firstFrameUrl,
                lastFrameUrl = lastFrameUrl,
                conversationId = conversationId
            )
            VideoMode.REFERENCE -> {
                // Image order: the single reference image first, then subject images, then
                // selected public materials.
                val imageRefs = buildList {
                    refImageUrl?.let(::add)
                    addAll(subjectImageUrls)
                    addAll(selectedPublicMaterials)
                }
                val videoRefs = buildList {
                    refVideoUrl?.let(::add)
                    addAll(subjectVideoUrls)
                }
                if (imageRefs.isEmpty() && videoRefs.isEmpty()) {
                    showToast("参考图模式请至少添加一张参考图或一段参考视频")
                    return null
                }
                // Empty lists are sent as null, so at most one of the two reference fields may be
                // absent.
                VideoGenerateRequest(
                    prompt = text,
                    mode = mode.value,
                    ratio = selectedRatio,
                    duration = selectedDuration,
                    resolution = selectedResolution,
                    bgm = bgmEnabled,
                    referenceImageUrls = imageRefs.takeIf { it.isNotEmpty() },
                    referenceVideoUrls = videoRefs.takeIf { it.isNotEmpty() },
                    conversationId = conversationId
                )
            }
        }
    }

    /**
     * Clears only the prompt and the four single slots; settings, subject lists and public
     * materials stay.
     */
    private fun resetVideoInput() {
        prompt = ""
        firstFrameUrl = null
        lastFrameUrl = null
        refImageUrl = null
        refVideoUrl = null
    }

    private fun showToast(message: String) {
        // Uses the application context, so it does not depend on a live screen. It is called from
        // the viewModelScope coroutines, which run on the main thread.
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Role id sent when ensureVideoConversation creates a conversation.
         */
        const val VIDEO_EMPLOYEE_ROLE_ID = 9011L
    }
}
