/*
 * Backs the image-generation screen with Compose state that the UI reads and changes only through
 * the methods here. loadInitialData fills config, user and history in one coroutine. generate
 * checks the prompt, the busy flag and the cached points against config.pointCost. It then submits
 * a draw, polls the returned record id until it finishes, and puts the finished record at the top
 * of history. Results and errors reach the user as short toasts shown on the application context.
 */
package com.fenvovel.ai.ui.image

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
import com.fenvovel.ai.data.AppContainer
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.model.ImageConfig
import com.fenvovel.ai.data.model.ImageQuality
import com.fenvovel.ai.data.model.ImageRecord
import com.fenvovel.ai.data.repository.FileRepository
import com.fenvovel.ai.data.repository.ImageRepository
import com.fenvovel.ai.data.repository.UserRepository
import kotlinx.coroutines.launch
import java.io.File

/**
 * Holds the image-generation screen state. The Application must be a FenvoVelApplication, or the
 * cast below throws.
 */
class ImageEmployeeViewModel(application: Application) : AndroidViewModel(application) {

    private val container: AppContainer = (application as FenvoVelApplication).appContainer
    private val imageRepository: ImageRepository = container.imageRepository
    private val fileRepository: FileRepository = container.fileRepository
    private val userRepository: UserRepository = container.userRepository

    var prompt by mutableStateOf("")
        private set

    var selectedRatio by mutableStateOf("1:1")
        private set

    var selectedQuality by mutableStateOf(ImageQuality.STANDARD)
        private set

    var showSettings by mutableStateOf(false)
        private set

    var config by mutableStateOf(ImageConfig())
        private set

    var user by mutableStateOf(UserInfo("", ""))
        private set

    var isGenerating by mutableStateOf(false)
        private set

    var referenceImageUrl by mutableStateOf<String?>(null)
        private set

    val history: SnapshotStateList<ImageRecord> = mutableStateListOf<ImageRecord>()

    fun updatePrompt(value: String) {
        prompt = value
    }

    fun appendVoiceText(text: String) {
        // A blank prompt is replaced outright; otherwise trailing whitespace is trimmed before a
        // single space joins the parts, so "sunset  " plus "beach" gives "sunset beach".
        prompt = if (prompt.isBlank()) text else "${prompt.trimEnd()} $text"
    }

    fun selectRatio(ratio: String) {
        selectedRatio = ratio
    }

    fun selectQuality(quality: ImageQuality) {
        selectedQuality = quality
    }

    fun toggleSettings() {
        showSettings = !showSettings
    }

    fun insertSamplePrompt() {
        prompt = "梦幻风格的日落海滩，柔和光线，细节丰富，高质量插画"
    }

    fun loadInitialData() {
        viewModelScope.launch {
            // The three loads run one after another; a failed load is ignored and leaves that
            // field at its previous value.
            imageRepository.loadConfig().onSuccess { config = it }
            userRepository.loadUserInfo().onSuccess { user = it }
            // History is cleared only when the load succeeds, so a failed reload keeps the old
            // records.
            imageRepository.loadHistory().onSuccess { history.apply { clear(); addAll(it) } }
        }
    }

    fun refreshUserPoints() {
        viewModelScope.launch {
            userRepository.loadUserInfo().onSuccess { user = it }
        }
    }

    fun uploadReference(file: File, mimeType: String?) {
        viewModelScope.launch {
            // On failure the previous referenceImageUrl is kept.
            fileRepository.uploadFile(file, mimeType)
                .onSuccess { referenceImageUrl = it }
                .onFailure { showToast(it.message ?: "上传失败") }
        }
    }

    fun removeReference() {
        referenceImageUrl = null
    }

    fun generate() {
        val text = prompt.trim()
        if (text.isEmpty()) {
            showToast("请输入图片描述")
            return
        }
        // This stops a second submit while one is running; viewModelScope starts on the main
        // thread at once, so isGenerating is set before generate returns.
        if (isGenerating) return
        // Uses the last loaded user, so with points 5 and pointCost 10 no request is sent.
        if (user.points < config.pointCost) {
            showToast("积分不足，需要 ${config.pointCost} 积分")
            return
        }

        viewModelScope.launch {
            isGenerating = true
            imageRepository.draw(
                text,
                selectedRatio,
                selectedQuality.value
            ).onSuccess { recordId ->
                imageRepository.pollUntilDone(recordId)
                    .onSuccess {
                        // Index 0 keeps the newest record first.
                        history.add(0, it)
                        refreshUserPoints()
                        showToast("生成成功")
                    }
                    .onFailure { showToast(it.message ?: "生成失败") }
                // Runs whenever the draw was accepted, whether polling succeeded or failed.
                refreshUserPoints()
            }.onFailure { showToast(it.message ?: "提交失败") }
            // Reached after every success or failure branch, which lets the next generate through.
            isGenerating = false
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }
}
