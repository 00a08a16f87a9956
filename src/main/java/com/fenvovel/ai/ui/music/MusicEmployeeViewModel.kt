/*
 * Holds the Compose-observable state for a music generation screen. This state covers the input
 * fields, the mode and panel choice, the generation history and one MediaPlayer used to preview
 * records. generate() checks the input and the user's points, makes sure a conversation exists,
 * submits a request through musicRepository, polls until the request is done and merges the
 * results into history. Playback state is driven by togglePlay, a 200 ms polling job and
 * stopPlayback, which resets every playback field. loadInitialData or openConversation load config
 * and user, which generate compares before it submits anything.
 */
package com.fenvovel.ai.ui.music

import android.app.Application
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.ai.FenvoVelApplication
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.model.MusicConfig
import com.fenvovel.ai.data.model.MusicGenerationContext
import com.fenvovel.ai.data.model.MusicMode
import com.fenvovel.ai.data.model.MusicRecord
import com.fenvovel.ai.data.model.MusicStyleTag
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.data.network.dto.MusicGenerateRequest
import com.fenvovel.ai.data.repository.MusicRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MusicEmployeeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the running Application to be FenvoVelApplication; any other type fails
     * when the ViewModel is constructed.
     */
    private val container = (application as FenvoVelApplication).appContainer
    private val musicRepository = container.musicRepository
    private val userRepository = container.userRepository
    private val chatRepository = container.chatRepository

    var songTitle by mutableStateOf("")
        private set

    var prompt by mutableStateOf("")
        private set

    var mode by mutableStateOf(MusicMode.SIMPLE)
        private set

    /**
     * One of NONE, SETTINGS or STYLE; selectMode and toggleStylePanel show SETTINGS in CUSTOM mode
     * and STYLE in the other modes.
     */
    var panel by mutableStateOf(MusicPanel.NONE)
        private set

    var config by mutableStateOf(MusicConfig())
        private set

    var user by mutableStateOf(UserInfo("", ""))
        private set

    var isGenerating by mutableStateOf(false)
        private set

    var voiceGender by mutableStateOf("female")
        private set

    /**
     * styleWeight, creativity and voiceGender are sent only in CUSTOM mode; generate passes null
     * for them otherwise.
     */
    var styleWeight by mutableStateOf(0.65f)
        private set

    var creativity by mutableStateOf(0.65f)
        private set

    var styleText by mutableStateOf("")
        private set

    /**
     * Holds tag values as strings, so toggleStyleTag can add or remove a tag with one list
     * operation.
     */
    val selectedStyleTags = mutableStateListOf<String>()

    val history = mutableStateListOf<MusicRecord>()

    /**
     * Null until openConversation sets it or ensureMusicConversation creates one; newConversation
     * clears it again.
     */
    private var currentConversationId: Long? = null

    var generationContext by mutableStateOf<MusicGenerationContext?>(null)
        private set

    /**
     * Ids of the records returned by the last completed generation; cleared when a generation
     * starts or a conversation is opened.
     */
    var latestResultIds by mutableStateOf<Set<Long>>(emptySet())
        private set

    var playingId by mutableStateOf<Long?>(null)
        private set

    var playbackPositionMs by mutableStateOf(0)
        private set

    var playbackDurationMs by mutableStateOf(0)
        private set

    var isPlaying by mutableStateOf(false)
        private set

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only by the prepared listener; togglePlay checks it so it never calls start() on a
     * player that is still preparing.
     */
    private var isPrepared = false
    private var progressJob: Job? = null

    fun updateSongTitle(value: String) {
        songTitle = value
    }

    fun updatePrompt(value: String) {
        prompt = value
    }

    fun appendVoiceText(text: String) {
        // A blank prompt is replaced; otherwise trailing whitespace is trimmed and one space joins
        // the parts, so "hello  " plus "world" gives "hello world".
        prompt = if (prompt.isBlank()) text else "${prompt.trimEnd()} $text"
    }

    fun selectMode(value: MusicMode) {
        mode = value
        // Choosing CUSTOM opens the settings panel, and any other mode closes whatever panel is
        // open.
        panel = if (value == MusicMode.CUSTOM) MusicPanel.SETTINGS else MusicPanel.NONE
    }

    fun toggleStylePanel() {
        val target = if (mode == MusicMode.CUSTOM) MusicPanel.SETTINGS else MusicPanel.STYLE
        // Pressing again while the target panel is showing closes it, so in SIMPLE mode NONE goes
        // to STYLE and back to NONE.
        panel = if (panel == target) MusicPanel.NONE else target
    }

    fun closePanel() {
        panel = MusicPanel.NONE
    }

    fun selectVoiceGender(value: String) {
        voiceGender = value
    }

    fun updateStyleWeight(value: Float) {
        styleWeight = value
    }

    fun updateCreativity(value: Float) {
        creativity = value
    }

    fun updateStyleText(value: String) {
        styleText = value
    }

    fun toggleStyleTag(tag: MusicStyleTag) {
        // remove returns false when the tag is absent, and only then is it added, so each call
        // flips membership.
        if (!selectedStyleTags.remove(tag.value)) {
            selectedStyleTags.add(tag.value)
        }
    }

    fun insertSamplePrompt() {
        prompt = if (mode == MusicMode.CUSTOM) {
            "夏夜的晚风吹过海岸线\n你的笑容浮现在我眼前\n星光洒满了整片沙滩\n这一刻时间仿佛停止转动"
        } else {
            "一首关于夏夜海边的温暖民谣，旋律轻快，充满回忆与思念"
        }
    }

    fun loadInitialData() {
        viewModelScope.launch {
            // A failed load is ignored and the previous config or user stays in place; the three
            // loads run one after another.
            musicRepository.loadConfig().onSuccess { config = it }
            userRepository.loadUserInfo().onSuccess { user = it }
            reloadHistory()
        }
    }

    fun openConversation(conversationId: Long) {
        // The reload is skipped only when the same conversation is already showing a non-empty
        // history, so an empty history is always fetched again.
        if (currentConversationId == conversationId && history.isNotEmpty()) {
            return
        }
        viewModelScope.launch {
            musicRepository.loadConfig().onSuccess { config = it }
            userRepository.loadUserInfo().onSuccess { user = it }
            currentConversationId = conversationId
            isGenerating = false
            latestResultIds = emptySet()
            reloadHistory()
        }
    }

    fun newConversation() {
        currentConversationId = null
        // Only local state is cleared; the next generate creates a fresh conversation through
        // ensureMusicConversation.
        history.clear()
        generationContext = null
        latestResultIds = emptySet()
        resetMusicInput()
    }

    fun refreshUserPoints() {
        viewModelScope.launch {
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    fun generate() {
        val text = prompt.trim()
        if (text.isEmpty()) {
            showToast(if (mode == MusicMode.CUSTOM) "请输入歌词" else "请输入歌词描述")
            return
        }
        if (isGenerating) {
            return
        }
        // Compares against the most recently loaded user and config values; the points are
        // refreshed only after a submission succeeds.
        if (user.points < config.pointCost) {
            showToast("积分不足，需要 ${config.pointCost} 积分")
            return
        }

        // Typed tags first, then the selected preset tags, without duplicates.
        val typedTags = styleText.split(",", "，", "、")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // For example, styleText "pop，rock、 pop" gives [pop, rock, pop], and with selected [rock,
        // jazz] distinct keeps [pop, rock, jazz].
        val styleTags = (typedTags + selectedStyleTags).distinct()
        viewModelScope.launch {
            isGenerating = true
            panel = MusicPanel.NONE
            // ensureMusicConversation has already shown a toast on failure, so here the flag is
            // reset and the coroutine ends.
            val conversationId = ensureMusicConversation() ?: run {
                isGenerating = false
                return@launch
            }
            // A blank title and an empty tag list are sent as null rather than as empty values.
            val request = MusicGenerateRequest(
                generateMode = mode.value,
                prompt = text,
                title = songTitle.trim().takeIf { it.isNotEmpty() },
                tags = styleTags.takeIf { it.isNotEmpty() },
                voiceGender = if (mode == MusicMode.CUSTOM) voiceGender else null,
                styleWeight = if (mode == MusicMode.CUSTOM) styleWeight.toDouble() else null,
                creativity = if (mode == MusicMode.CUSTOM) creativity.toDouble() else null,
                conversationId = conversationId,
            )
            // Built before resetMusicInput clears the fields, so it keeps describing what was
            // submitted.
            generationContext = MusicGenerationContext(
                songTitle = request.title,
                prompt = text,
                mode = mode,
                tags = styleTags,
            )
            latestResultIds = emptySet()
            // Inputs are cleared as soon as the request is sent, and a failed submission does not
            // restore them.
            resetMusicInput()
            musicRepository.generate(request)
                .onSuccess { ids ->
                    refreshUserPoints()
                    musicRepository.pollUntilDone(ids)
                        .onSuccess { results ->
                            results.forEach { record ->
                                history.removeAll { it.id == record.id }
                                // Each result replaces any older copy and goes to the head, so
                                // results [A, B] leave history as [B, A, …].
                                history.add(0, record)
                            }
                            latestResultIds = results.map { it.id }.toSet()
                            showToast("创作完成")
                        }
                        .onFailure { showToast(it.message ?: "生成失败") }
                    refreshUserPoints()
                }
                .onFailure { showToast(it.message ?: "提交失败") }
            // Reached after either the success path or the failure path, because pollUntilDone
            // suspends until polling finishes.
            isGenerating = false
        }
    }

    fun togglePlay(record: MusicRecord) {
        // Three cases: the current record is playing, so pause it; the current record is paused,
        // so resume it; a different record is chosen, so build a new player.
        if (playingId == record.id && isPlaying) {
            mediaPlayer?.pause()
            isPlaying = false
            stopProgressTracking()
            return
        }
        if (playingId == record.id) {
            // A player still preparing starts by itself once prepared.
            if (!isPrepared) return
            mediaPlayer?.start()
            isPlaying = true
            startProgressTracking()
            return
        }
        val url = MediaUrlResolver.resolve(record.audioUrl)
        if (url == null) {
            showToast("音频地址无效")
            return
        }
        // Releases any previous player first, so at most one MediaPlayer exists at a time.
        stopPlayback()
        runCatching {
            // Stored before setDataSource, which can throw, so the failure path below releases it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(url)
                setOnPreparedListener {
                    // Kept at 1 or more so the stored duration is never zero.
                    playbackDurationMs = duration.coerceAtLeast(1)
                    isPrepared = true
                    start()
                    // Qualified because inside apply the bare isPlaying would refer to
                    // MediaPlayer.isPlaying.
                    this@MusicEmployeeViewModel.isPlaying = true
                    startProgressTracking()
                }
                setOnCompletionListener {
                    stopPlayback()
                }
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    showToast("播放失败")
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
            }
            // Set while preparation is still under way, so a second tap on the same record reaches
            // the isPrepared check instead of creating another player.
            playingId = record.id
            playbackPositionMs = 0
        }.onFailure {
            stopPlayback()
            showToast("播放失败")
        }
    }

    fun seekTo(record: MusicRecord, fraction: Float) {
        if (playingId != record.id) {
            return
        }
        val player = mediaPlayer ?: return
        val duration = player.duration.coerceAtLeast(1)
        // The fraction is clamped to 0..1; for example, a duration of 200000 ms and a fraction of
        // 0.25 seek to 50000 ms.
        val target = (duration * fraction.coerceIn(0f, 1f)).toInt()
        player.seekTo(target)
        playbackPositionMs = target
        playbackDurationMs = duration
    }

    fun skipSeconds(record: MusicRecord, seconds: Int) {
        if (playingId != record.id) {
            return
        }
        val player = mediaPlayer ?: return
        val duration = player.duration.coerceAtLeast(1)
        // For example, a position of 5000 ms with seconds = -10 gives -5000, which is clamped to
        // 0.
        val target = (player.currentPosition + seconds * 1000).coerceIn(0, duration)
        player.seekTo(target)
        playbackPositionMs = target
        playbackDurationMs = duration
    }

    suspend fun downloadRecord(record: MusicRecord): Result<Unit> {
        // Returns a failure without any download when the audio URL cannot be resolved; otherwise
        // the file is named from the record title plus ".mp3".
        val url = MediaUrlResolver.resolve(record.audioUrl)
            ?: return Result.failure(IllegalStateException("音频地址无效"))
        return MusicDownloadHelper.downloadToStorage(
            context = getApplication(),
            url = url,
            fileName = "${record.title}.mp3",
        )
    }

    private fun startProgressTracking() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            // The loop ends when the job is cancelled or playingId is cleared; it updates only
            // while the player is playing, so a paused player keeps its last position.
            while (isActive && playingId != null) {
                mediaPlayer?.let { player ->
                    if (player.isPlaying) {
                        playbackPositionMs = player.currentPosition
                        playbackDurationMs = player.duration.coerceAtLeast(1)
                        isPlaying = true
                    }
                }
                delay(200)
            }
        }
    }

    private fun stopProgressTracking() {
        progressJob?.cancel()
        progressJob = null
    }

    private fun stopPlayback() {
        stopProgressTracking()
        // Errors from stop or release are swallowed, and every field below is reset in all cases;
        // isPlaying here is the MediaPlayer's own property.
        mediaPlayer?.runCatching {
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
        isPrepared = false
        playingId = null
        isPlaying = false
        playbackPositionMs = 0
        playbackDurationMs = 0
    }

    fun pausePlayback() {
        mediaPlayer?.runCatching {
            // Does nothing unless the player is actually playing, so the tracking job keeps
            // running otherwise.
            if (isPlaying) {
                pause()
                this@MusicEmployeeViewModel.isPlaying = false
                stopProgressTracking()
            }
        }
    }

    fun deleteRecord(record: MusicRecord) {
        // Playback stops before the delete request is sent, even if the delete later fails.
        if (playingId == record.id) {
            stopPlayback()
        }
        viewModelScope.launch {
            musicRepository.deleteRecord(record.id)
                .onSuccess { history.remove(record) }
                .onFailure { showToast(it.message ?: "删除失败") }
        }
    }

    private suspend fun ensureMusicConversation(): Long? {
        // Reuses the current id; otherwise a conversation is created with MUSIC_EMPLOYEE_ROLE_ID
        // and its id is stored only on success.
        currentConversationId?.let { return it }
        val result = chatRepository.createConversation(MUSIC_EMPLOYEE_ROLE_ID)
        result
            .onSuccess { currentConversationId = it }
            .onFailure { showToast(it.message ?: "创建会话失败") }
        return result.getOrNull()
    }

    private suspend fun reloadHistory() {
        musicRepository.loadHistory().onSuccess { records ->
            history.clear()
            history.addAll(records)
            // Derives a context only when none exists, so one set by generate is not overwritten.
            if (generationContext == null) {
                generationContext = deriveContextFromRecords(records)
            }
        }
    }

    private fun deriveContextFromRecords(
        records: List<MusicRecord>,
    ): MusicGenerationContext? {
        // Prefers the first successful record, then the first record of any status; the prompt
        // comes from the description, then the lyric, and the result is null if both are blank.
        val record = records.firstOrNull { it.status == MusicRepository.STATUS_SUCCESS } ?: records.firstOrNull() ?: return null
        val prompt = record.description?.takeIf { it.isNotBlank() }
            ?: record.lyric?.takeIf { it.isNotBlank() }
            ?: return null
        return MusicGenerationContext(
            songTitle = null,
            prompt = prompt,
            mode = MusicMode.fromValue(record.generateMode),
            tags = record.tags ?: emptyList(),
        )
    }

    private fun resetMusicInput() {
        songTitle = ""
        prompt = ""
        styleText = ""
        selectedStyleTags.clear()
    }

    private fun showToast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onCleared() {
        // Releases the MediaPlayer and cancels progress tracking when the ViewModel is destroyed.
        stopPlayback()
        super.onCleared()
    }

    companion object {
        /**
         * Passed to createConversation whenever generate needs a new conversation.
         */
        const val MUSIC_EMPLOYEE_ROLE_ID = 9012L
    }
}
