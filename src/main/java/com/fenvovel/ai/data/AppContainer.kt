/*
 * Builds the app's shared objects by hand: one TokenStore, a NetworkModule that receives it, and
 * one repository per API, each taking its API from that module. Property initializers run from top
 * to bottom, so tokenStore must be declared before networkModule, and networkModule before every
 * repository.
 */
package com.fenvovel.ai.data

import android.content.Context
import com.fenvovel.ai.data.local.TokenStore
import com.fenvovel.ai.data.network.NetworkModule
import com.fenvovel.ai.data.repository.AuthRepository
import com.fenvovel.ai.data.repository.ChatRepository
import com.fenvovel.ai.data.repository.FileRepository
import com.fenvovel.ai.data.repository.ImageRepository
import com.fenvovel.ai.data.repository.MusicRepository
import com.fenvovel.ai.data.repository.UserRepository
import com.fenvovel.ai.data.repository.VideoRepository

/**
 * 手动依赖注入容器
 */
class AppContainer(context: Context) {

    val tokenStore: TokenStore = TokenStore(context)

    private val networkModule = NetworkModule(tokenStore)

    val authRepository: AuthRepository = AuthRepository(
        networkModule.authApi,
        tokenStore
    )

    val chatRepository: ChatRepository = ChatRepository(
        networkModule.aiApi,
        networkModule.sseChatClient
    )

    val fileRepository: FileRepository = FileRepository(networkModule.fileApi)

    val userRepository: UserRepository = UserRepository(networkModule.memberUserApi)

    val imageRepository: ImageRepository = ImageRepository(networkModule.imageApi)

    val videoRepository: VideoRepository = VideoRepository(networkModule.videoApi)

    val musicRepository: MusicRepository = MusicRepository(networkModule.musicApi)

    var onUnauthorized: () -> Unit
        get() = networkModule.onUnauthorized
        set(value) {
            // This property stores no value of its own: setting it passes the handler to the
            // network module, and reading it returns the module's current handler.
            networkModule.setUnauthorizedHandler(value)
        }
}
