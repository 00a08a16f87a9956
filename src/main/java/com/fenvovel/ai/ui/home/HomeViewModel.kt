/*
 * Holds the home screen's state as Compose snapshot state and drives it through the chat, file,
 * image and user repositories taken from the application's container. Sending a chat message adds
 * a user message and an empty assistant placeholder. The placeholder is then filled from a
 * streamed reply, or from a synchronous reply through fallbackSend, and finishStreaming clears the
 * busy flag. Image generation creates or reuses a conversation, submits a drawing, polls until it
 * finishes and reloads the conversation's messages from the server. currentConversationId is the
 * shared key: asynchronous results change the message list only while their conversation is still
 * current, and ensureConversation sets it on the first send.
 */
package com.fenvovel.ai.ui.home

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.ai.FenvoVelApplication
import com.fenvovel.ai.data.mock.DigitalEmployee
import com.fenvovel.ai.data.mock.EmployeeIconType
import com.fenvovel.ai.data.mock.MembershipPlan
import com.fenvovel.ai.data.mock.MockAdvisorRepository
import com.fenvovel.ai.data.mock.MockMembershipRepository
import com.fenvovel.ai.data.mock.MockProjectRepository
import com.fenvovel.ai.data.mock.Project
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.model.ChatMessage
import com.fenvovel.ai.data.model.ChatRole
import com.fenvovel.ai.data.model.Conversation
import com.fenvovel.ai.data.model.ImageConfig
import com.fenvovel.ai.data.model.ImageQuality
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.network.SseChatClient
import com.fenvovel.ai.data.repository.ChatRepository
import com.fenvovel.ai.data.repository.FileRepository
import com.fenvovel.ai.data.repository.ImageRepository
import com.fenvovel.ai.data.repository.UserRepository
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * Coroutines started here run in viewModelScope, which is cancelled when the view model is
 * cleared.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the app's Application class is not
     * FenvoVelApplication.
     */
    private val container = (application as FenvoVelApplication).appContainer
    internal val chatRepository = container.chatRepository
    private val fileRepository = container.fileRepository
    private val imageRepository = container.imageRepository
    private val userRepository = container.userRepository

    /**
     * Projects, plans and employees come from static mock repositories and are read once, at
     * construction.
     */
    val projects = MockProjectRepository.getProjects()
    /**
     * Holds empty strings until loadUserInfo, loadInitialData, loadImageEmployeeData or
     * refreshUserPoints succeeds; generateImage compares its points with the image cost.
     */
    var user by mutableStateOf(UserInfo("", ""))
        private set
    val plans = MockMembershipRepository.getPlans()
    val employees = MockAdvisorRepository.getDigitalEmployees()

    var roles by mutableStateOf<List<ChatRole>>(emptyList())
        private set
    var selectedRole by mutableStateOf<ChatRole?>(null)
        private set

    var conversations by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var currentConversationId by mutableStateOf<Long?>(null)
        private set
    /**
     * Set only by selectConversation for a video or music conversation. It is cleared whenever the
     * other kind, the image employee or a new role is chosen, so at most one of the two ids is
     * non-null.
     */
    var pendingVideoConversationId by mutableStateOf<Long?>(null)
        private set
    var pendingMusicConversationId by mutableStateOf<Long?>(null)
        private set

    val messages = mutableStateListOf<ChatMessage>()
    var inputText by mutableStateOf("")
    val pendingAttachments = mutableStateListOf<String>()

    /**
     * True from a send until finishStreaming runs; sendMessage and regenerateMessage return early
     * while it holds. Its setter is internal, so other code in the module can change it.
     */
    var isStreaming by mutableStateOf(false)
        internal set
    /**
     * Kept so that onCleared can cancel a stream that is still running.
     */
    internal var activeStreamCall: Call? = null

    var showAccountDialog by mutableStateOf(false)
    var showSubscribePage by mutableStateOf(false)
    var mainContent by mutableStateOf(MainContent.Chat)
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var searchKeyword by mutableStateOf("")
    var rolesLoading by mutableStateOf(true)
        private set
    var imagePrompt by mutableStateOf("")
        private set
    var imageSelectedRatio by mutableStateOf("1:1")
        private set
    var imageSelectedQuality by mutableStateOf(ImageQuality.STANDARD)
        private set
    var imageShowSettings by mutableStateOf(false)
        private set
    var imageConfig by mutableStateOf(ImageConfig())
        private set
    var imageIsGenerating by mutableStateOf(false)
        private set
    var imageReferenceUrl by mutableStateOf<String?>(null)
        private set
    var imageActivePrompt by mutableStateOf("")
        private set

    /**
     * Lets appendAssistantDelta be called off the main thread, because its work is posted to the
     * main looper.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Recomputed from the current roles on every read.
     */
    val advisorRoles: List<ChatRole> get() {
        return roles.filter { it.category == ADVISOR_CATEGORY }
    }

    /**
     * Trims the keyword and matches titles case-sensitively: for " ab ", only titles containing
     * "ab" pass. A conversation with a null title never matches a non-blank keyword.
     */
    val filteredConversations: List<Conversation> get() {
        val kw = searchKeyword.trim()
        if (kw.isEmpty()) return conversations
        return conversations.filter { it.title?.contains(kw) == true }
    }

    /**
     * refreshData is the only public way to run loadInitialData.
     */
    fun refreshData() = loadInitialData()

    /**
     * Switches to the image employee with a clean slate: no current conversation, no pending video
     * or music id, an empty message list, and an empty prompt and reference.
     */
    fun openImageEmployee() {
        mainContent = MainContent.ImageEmployee
        selectImageEmployeeRole()
        currentConversationId = null
        pendingVideoConversationId = null
        pendingMusicConversationId = null
        messages.clear()
        resetImageInput()
        imageActivePrompt = ""
    }

    /**
     * Unlike openImageEmployee, this leaves currentConversationId and messages untouched.
     */
    fun openVideoEmployee() {
        pendingVideoConversationId = null
        pendingMusicConversationId = null
        mainContent = MainContent.VideoEmployee
    }

    fun openMusicEmployee() {
        pendingVideoConversationId = null
        pendingMusicConversationId = null
        mainContent = MainContent.MusicEmployee
    }

    fun backToChat() {
        mainContent = MainContent.Chat
    }

    /**
     * Icon types other than image, video and music do nothing.
     */
    fun onEmployeeClick(employee: DigitalEmployee) {
        when (employee.iconType) {
            EmployeeIconType.IMAGE -> openImageEmployee()
            EmployeeIconType.VIDEO -> openVideoEmployee()
            EmployeeIconType.MUSIC -> openMusicEmployee()
            else -> Unit
        }
    }

    fun loadUserInfo() {
        viewModelScope.launch {
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    /**
     * The steps run in order inside one coroutine: user info, then roles, then the conversation
     * list. rolesLoading therefore turns false before conversations load, whether or not the roles
     * loaded. The default role is the one with id 9001, otherwise the first advisor, otherwise
     * null, in which case sendMessage does nothing.
     */
    private fun loadInitialData() {
        viewModelScope.launch {
            rolesLoading = true
            errorMessage = null
            userRepository.loadUserInfo().onSuccess { user = it }
            chatRepository.loadRoles().onSuccess { loaded ->
                roles = loaded
                selectedRole = loaded.firstOrNull { it.id == 9001L }
                    ?: loaded.firstOrNull { it.category == ADVISOR_CATEGORY }
                errorMessage = null
            }.onFailure { errorMessage = it.message }
            rolesLoading = false
            loadConversations()
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            chatRepository.loadConversations().onSuccess { conversations = it }
        }
    }

    /**
     * Picking a role starts a fresh chat: the current conversation and the pending ids are
     * cleared, and the view returns to Chat.
     */
    fun selectRole(role: ChatRole) {
        selectedRole = role
        currentConversationId = null
        pendingVideoConversationId = null
        pendingMusicConversationId = null
        messages.clear()
        mainContent = MainContent.Chat
    }

    /**
     * The next send creates a new conversation through ensureConversation.
     */
    fun newConversation() {
        currentConversationId = null
        messages.clear()
    }

    /**
     * Video and music conversations only switch the view and record the pending id; they return
     * before any messages are loaded into this list.
     */
    fun selectConversation(conversation: Conversation) {
        currentConversationId = conversation.id
        if (conversation.roleId == VIDEO_EMPLOYEE_ROLE_ID) {
            roles.firstOrNull { it.id == VIDEO_EMPLOYEE_ROLE_ID }?.let { selectedRole = it }
            pendingVideoConversationId = conversation.id
            pendingMusicConversationId = null
            mainContent = MainContent.VideoEmployee
            return
        }
        if (conversation.roleId == MUSIC_EMPLOYEE_ROLE_ID) {
            roles.firstOrNull { it.id == MUSIC_EMPLOYEE_ROLE_ID }?.let { selectedRole = it }
            pendingMusicConversationId = conversation.id
            pendingVideoConversationId = null
            mainContent = MainContent.MusicEmployee
            return
        }
        pendingVideoConversationId = null
        pendingMusicConversationId = null
        imageActivePrompt = ""
        // With a null roleId, the selected role and the view stay as they are.
        conversation.roleId?.let { roleId ->
            roles.firstOrNull { it.id == roleId }?.let { selectedRole = it }
            mainContent = if (roleId == IMAGE_EMPLOYEE_ROLE_ID) {
                MainContent.ImageEmployee
            } else {
                MainContent.Chat
            }
        }
        // The loaded messages replace the list when they arrive; on failure, the old list stays
        // and a toast is shown.
        viewModelScope.launch {
            chatRepository.loadMessages(conversation.id).onSuccess {
                messages.clear()
                messages.addAll(it)
            }.onFailure { showToast(it.message ?: "加载消息失败") }
        }
    }

    fun deleteConversation(conversation: Conversation) {
        viewModelScope.launch {
            // The local list is cleared only when the deleted conversation was the one shown; the
            // conversation list is refreshed either way.
            chatRepository.deleteConversation(conversation.id).onSuccess {
                if (currentConversationId == conversation.id) {
                    currentConversationId = null
                    messages.clear()
                }
                loadConversations()
            }.onFailure { showToast(it.message ?: "删除失败") }
        }
    }

    /**
     * Overwrites any typed text with the preset before sending.
     */
    fun sendQuickMessage(preset: String) {
        inputText = preset
        sendMessage()
    }

    /**
     * A send needs text or at least one attachment. With only attachments, the user bubble has
     * empty content while the server receives a fixed placeholder prompt.
     */
    fun sendMessage() {
        val content = inputText.trim()
        if (content.isEmpty() && pendingAttachments.isEmpty()) return
        if (isStreaming) return

        // Without a selected role nothing happens, and isStreaming stays false.
        val role = selectedRole ?: return
        // Set before the conversation is created, so a second tap meanwhile returns above.
        isStreaming = true
        viewModelScope.launch {
            val convId = ensureConversation(role.id) ?: run {
                isStreaming = false
                showToast("创建会话失败")
                return@launch
            }
            // The attachments are copied before pendingAttachments is cleared, so both the message
            // and the request keep them.
            val attachments = pendingAttachments.toList()
            inputText = ""
            pendingAttachments.clear()
            messages.add(ChatMessage(role = MessageRole.USER, content = content, attachmentUrls = attachments))
            // The placeholder's index equals the list size after the user message is added: with 4
            // earlier messages, the user message lands at 4 and the placeholder at 5.
            val assistantIndex = messages.size
            messages.add(ChatMessage(role = MessageRole.ASSISTANT, content = "", isStreaming = true))

            // The callback receives the placeholder index, conversation id, text and attachments,
            // which match the parameters of appendAssistantDelta and fallbackSend.
            activeStreamCall = chatRepository.sendMessageStream(
                conversationId = convId,
                content = content.ifEmpty { "请分析附件内容" },
                attachmentUrls = attachments,
                callback = HomeViewModelSendMessageCallback(this@HomeViewModel, assistantIndex, convId, content, attachments),
            )
        }
    }

    internal fun appendAssistantDelta(conversationId: Long, assistantIndex: Int, delta: String) {
        mainHandler.post {
            // Once another conversation is shown (or a new one started), its list takes no deltas.
            if (currentConversationId != conversationId) return@post
            // The list may have been shortened before this runs. A missing index is then ignored
            // rather than throwing.
            val msg = messages.getOrNull(assistantIndex) ?: return@post
            // The item is replaced by a copy rather than changed in place, so the snapshot list
            // reports the change; the deltas "Hel" and then "lo" leave "Hello".
            messages[assistantIndex] = msg.copy(content = msg.content + delta)
        }
    }

    /**
     * Sends the same message without streaming and writes the whole reply into the placeholder.
     */
    internal fun fallbackSend(convId: Long, content: String, attachments: List<String>, assistantIndex: Int) {
        viewModelScope.launch {
            chatRepository.sendMessageSync(convId, content.ifEmpty { "请分析附件内容" }, attachments)
                .onSuccess {
                    // The list is changed only while the reply's conversation is still shown.
                    if (currentConversationId == convId) messages[assistantIndex] = ChatMessage(
                        role = MessageRole.ASSISTANT,
                        content = it,
                        isStreaming = false,
                    )
                    // Runs even when another conversation is shown, so isStreaming and
                    // activeStreamCall are always reset.
                    finishStreaming(assistantIndex)
                    loadConversations()
                }
                .onFailure {
                    // Undoes both of sendMessage's additions: first the placeholder, then the user
                    // message if it is now last.
                    if (currentConversationId == convId) {
                        messages.removeAt(assistantIndex)
                        if (messages.lastOrNull()?.role == MessageRole.USER) {
                            messages.removeAt(messages.lastIndex)
                        }
                    }
                    showToast(it.message ?: "发送失败")
                    finishStreaming(assistantIndex)
                }
        }
    }

    /**
     * Marks the placeholder as done when its index still exists, and clears the send state.
     */
    private fun finishStreaming(assistantIndex: Int) {
        messages.getOrNull(assistantIndex)?.let {
            messages[assistantIndex] = it.copy(isStreaming = false)
        }
        isStreaming = false
        activeStreamCall = null
    }

    /**
     * Returns the current conversation id, or creates a conversation for the role and makes it
     * current so that later sends reuse it. Returns null, after a toast, when creation fails.
     */
    private suspend fun ensureConversation(roleId: Long): Long? {
        currentConversationId?.let { return it }
        return chatRepository.createConversation(roleId).onSuccess { currentConversationId = it }
            .onFailure { showToast(it.message ?: "创建会话失败") }
            .getOrNull()
    }

    /**
     * Copies the message content as plain text under the label "message".
     */
    fun copyMessage(context: Context, message: ChatMessage) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.content))
        showToast("已复制")
    }

    /**
     * A message with a server id is deleted on the server first, and the local item is removed
     * only after that succeeds; a message without an id is removed locally only.
     */
    fun deleteMessage(index: Int) {
        val msg = messages.getOrNull(index) ?: return
        viewModelScope.launch {
            msg.id?.let { messageId ->
                chatRepository.deleteMessage(messageId).onFailure {
                    showToast(it.message ?: "删除失败")
                    return@launch
                }
            }
            messages.removeAt(index)
        }
    }

    /**
     * Only an assistant message can be regenerated, and only while no send is running and a
     * conversation is current.
     */
    fun regenerateMessage(index: Int) {
        if (isStreaming) return
        val assistant = messages.getOrNull(index) ?: return
        if (assistant.role != MessageRole.ASSISTANT) return
        // Uses the nearest user message before the reply, and resends it with its attachments.
        val userMessage = messages.take(index).lastOrNull { it.role == MessageRole.USER } ?: return
        val convId = currentConversationId ?: return
        // The work is handed to the four-argument overload, with the reply, its index, the
        // conversation id and the user message found above.
        viewModelScope.launch { regenerateMessage(assistant, index, convId, userMessage) }
    }

    fun uploadFile(file: File, mimeType: String?) {
        viewModelScope.launch {
            // The string returned for the uploaded file is queued as an attachment for the next
            // sendMessage.
            fileRepository.uploadFile(file, mimeType).onSuccess { pendingAttachments.add(it) }
                .onFailure { showToast(it.message ?: "上传失败") }
        }
    }

    fun removeAttachment(url: String) {
        // Removes only the first equal entry.
        pendingAttachments.remove(url)
    }

    /**
     * Trims trailing spaces and joins with one space, so "hi  " plus "there" gives "hi there";
     * blank input is simply replaced by the new text.
     */
    fun appendVoiceText(text: String) {
        inputText = if (inputText.isBlank()) text else "${inputText.trimEnd()} $text"
    }

    /**
     * Loads the image config and the user info one after the other; if either fails, that value
     * keeps its old contents.
     */
    fun loadImageEmployeeData() {
        viewModelScope.launch {
            imageRepository.loadConfig().onSuccess { imageConfig = it }
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    fun updateImagePrompt(value: String) {
        imagePrompt = value
    }

    fun appendImageVoiceText(text: String) {
        // Applies the same joining rule as appendVoiceText to the image prompt.
        imagePrompt = if (imagePrompt.isBlank()) text else "${imagePrompt.trimEnd()} $text"
    }

    fun selectImageRatio(ratio: String) {
        imageSelectedRatio = ratio
    }

    fun selectImageQuality(quality: ImageQuality) {
        imageSelectedQuality = quality
    }

    fun toggleImageSettings() {
        imageShowSettings = !imageShowSettings
    }

    fun insertImageSamplePrompt() {
        imagePrompt = "梦幻风格的日落海滩，柔和光线，细节丰富，高质量插画"
    }

    /**
     * A new upload replaces any earlier reference, since only one is held.
     */
    fun uploadImageReference(file: File, mimeType: String?) {
        viewModelScope.launch {
            fileRepository.uploadFile(file, mimeType)
                .onSuccess { imageReferenceUrl = it }
                .onFailure { showToast(it.message ?: "上传失败") }
        }
    }

    fun removeImageReference() {
        imageReferenceUrl = null
    }

    /**
     * Does what openImageEmployee does, but keeps the current view and the selected role.
     */
    fun newImageConversation() {
        currentConversationId = null
        messages.clear()
        resetImageInput()
        imageActivePrompt = ""
    }

    /**
     * The checks run in order: a non-blank prompt, no generation already running, then enough
     * points according to the last loaded user info and config. For example, 5 points against a
     * cost of 10 stops here with a toast.
     */
    fun generateImage() {
        val prompt = imagePrompt.trim()
        if (prompt.isEmpty()) {
            showToast("请输入图片描述")
            return
        }
        if (imageIsGenerating) return
        if (user.points < imageConfig.pointCost) {
            showToast("积分不足，需要 ${imageConfig.pointCost} 积分")
            return
        }

        viewModelScope.launch {
            imageIsGenerating = true
            // The role id comes from resolveImageEmployeeRoleId; null means the roles have loaded
            // without an image employee.
            val roleId = resolveImageEmployeeRoleId()
            if (roleId == null) {
                showToast("图片员工角色未配置，请重启后端服务或联系管理员")
                imageIsGenerating = false
                return@launch
            }
            val convId = ensureConversation(roleId)
            if (convId == null) {
                imageIsGenerating = false
                return@launch
            }
            // The reference is read before resetImageInput clears it. The prompt stays visible in
            // imageActivePrompt while the input fields are emptied.
            val reference = imageReferenceUrl
            imageActivePrompt = prompt
            resetImageInput()
            // draw returns an image id. On failure, the messages are reloaded so the list matches
            // what the server kept, and then the flag is cleared.
            val initialImageId = imageRepository.draw(
                prompt = prompt,
                ratio = imageSelectedRatio,
                quality = imageSelectedQuality.value,
                conversationId = convId,
                referImageUrl = reference,
            ).getOrElse { error ->
                reloadMessages(convId)
                showToast(error.message ?: "提交失败")
                imageIsGenerating = false
                return@launch
            }
            // While polling runs, the last assistant message is marked as streaming.
            reloadMessages(convId, markAssistantStreaming = true)
            // Both outcomes reload the messages without the streaming flag and refresh the user's
            // points; only success refreshes the conversation list.
            imageRepository.pollUntilDone(initialImageId).onSuccess {
                reloadMessages(convId, markAssistantStreaming = false)
                refreshUserPoints()
                loadConversations()
            }.onFailure { error ->
                reloadMessages(convId, markAssistantStreaming = false)
                showToast(error.message ?: "生成失败")
                refreshUserPoints()
            }
            imageIsGenerating = false
        }
    }

    /**
     * On a failed load the current messages are kept as they are, and so are those of a
     * conversation opened meanwhile.
     */
    suspend fun reloadMessages(conversationId: Long, markAssistantStreaming: Boolean = false) {
        chatRepository.loadMessages(conversationId).onSuccess {
            if (currentConversationId != conversationId) return@onSuccess
            messages.clear()
            messages.addAll(it)
            // With the flag set, only a last message from the assistant is marked; a last user
            // message is left as it is.
            if (markAssistantStreaming) {
                val last = messages.lastOrNull()
                if (last?.role == MessageRole.ASSISTANT) {
                    messages[messages.lastIndex] = last.copy(isStreaming = true)
                }
            }
        }
    }

    /**
     * Matches by id or by name. When neither matches, a local role with the image employee id and
     * category is used, so the view has a role even before the roles load.
     */
    private fun selectImageEmployeeRole() {
        selectedRole = roles.firstOrNull { it.id == IMAGE_EMPLOYEE_ROLE_ID || it.name == "图片员工" }
            ?: ChatRole(
                IMAGE_EMPLOYEE_ROLE_ID,
                "图片员工",
                null,
                EMPLOYEE_CATEGORY,
                "输入提示词，即刻开启视觉创意之旅",
                0,
            )
    }

    /**
     * Returns a matched role's id, or null once the roles have loaded as a non-empty list without
     * a match. Otherwise, while loading or with an empty list, it falls back to 9010.
     */
    private fun resolveImageEmployeeRoleId(): Long? {
        val matched = roles.firstOrNull { it.id == IMAGE_EMPLOYEE_ROLE_ID || it.name == "图片员工" }
        if (matched != null) return matched.id
        // 角色已加载完成且列表中没有图片员工时，不可调用 draw
        if (!rolesLoading && roles.isNotEmpty()) return null
        // 角色加载中或列表为空时，使用约定的图片员工 ID
        return IMAGE_EMPLOYEE_ROLE_ID
    }

    /**
     * Clears the prompt and the reference but keeps the chosen ratio and quality.
     */
    private fun resetImageInput() {
        imagePrompt = ""
        imageReferenceUrl = null
    }

    /**
     * Runs in its own coroutine, so generateImage does not wait for it.
     */
    private fun refreshUserPoints() {
        viewModelScope.launch {
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    /**
     * Uses the application context, so showing a toast does not depend on an activity.
     */
    internal fun showToast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancels a stream that is still in flight; the coroutines themselves are cancelled with
     * viewModelScope.
     */
    override fun onCleared() {
        activeStreamCall?.cancel()
        super.onCleared()
    }

    /**
     * The category strings are compared exactly with ChatRole.category, and the three ids with
     * role and conversation role ids.
     */
    companion object {
        const val ADVISOR_CATEGORY = "锦囊AI九大军师"
        const val EMPLOYEE_CATEGORY = "锦囊AI数字员工"
        const val IMAGE_EMPLOYEE_ROLE_ID = 9_010L
        const val VIDEO_EMPLOYEE_ROLE_ID = 9_011L
        const val MUSIC_EMPLOYEE_ROLE_ID = 9_012L
    }
}
