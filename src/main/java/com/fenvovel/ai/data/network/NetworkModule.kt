/*
 * Builds the app's networking stack from one TokenStore and one Gson. Two OkHttp clients share a
 * single AuthInterceptor. Retrofit runs over the first client to create the API interfaces, while
 * the SSE chat client uses the second. Both the interceptor and the SSE client report unauthorized
 * responses through one atomic handler reference, which can be replaced after construction.
 */
package com.fenvovel.ai.data.network

import com.fenvovel.ai.BuildConfig
import com.google.gson.Gson
import com.fenvovel.ai.data.local.TokenStore
import com.fenvovel.ai.data.network.api.AiApi
import com.fenvovel.ai.data.network.api.AuthApi
import com.fenvovel.ai.data.network.api.FileApi
import com.fenvovel.ai.data.network.api.ImageApi
import com.fenvovel.ai.data.network.api.MemberUserApi
import com.fenvovel.ai.data.network.api.MusicApi
import com.fenvovel.ai.data.network.api.VideoApi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class NetworkModule(private val tokenStore: TokenStore) {

    private val gson = Gson()
    /**
     * The handler starts as a no-op, so unauthorized responses before setUnauthorizedHandler only
     * clear the token. Callers read the reference at call time, so a replacement takes effect
     * immediately.
     */
    private val unauthorizedHandler = AtomicReference<() -> Unit>({ })
    private val authInterceptor = AuthInterceptor(tokenStore, gson) {
        unauthorizedHandler.get().invoke()
    }

    /**
     * The auth interceptor is added before logging, so logged requests already carry the added
     * headers. The Authorization value is redacted.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // Bodies carry passwords and tokens, so only debug builds log them.
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                redactHeader("Authorization")
            },
        )
        .build()

    /**
     * The streaming client logs headers only, in every build, and never bodies.
     */
    private val sseOkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.HEADERS
                redactHeader("Authorization")
            },
        )
        .build()

    /**
     * Retrofit rejects a base URL that does not end in "/", hence the added slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL.ensureTrailingSlash())
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val authApi: AuthApi = retrofit.create(AuthApi::class.java)
    val aiApi: AiApi = retrofit.create(AiApi::class.java)
    val imageApi: ImageApi = retrofit.create(ImageApi::class.java)
    val videoApi: VideoApi = retrofit.create(VideoApi::class.java)
    val musicApi: MusicApi = retrofit.create(MusicApi::class.java)
    val memberUserApi: MemberUserApi = retrofit.create(MemberUserApi::class.java)
    val fileApi: FileApi = retrofit.create(FileApi::class.java)
    val sseChatClient = SseChatClient(sseOkHttpClient, gson, tokenStore) {
        unauthorizedHandler.get().invoke()
    }

    /**
     * The returned lambda looks up the handler when invoked, not when fetched, so it follows later
     * replacements.
     */
    val onUnauthorized: () -> Unit
        get() = { unauthorizedHandler.get().invoke() }

    /**
     * The latest call wins; the atomic set makes the new handler visible to interceptor threads.
     */
    fun setUnauthorizedHandler(handler: () -> Unit) {
        unauthorizedHandler.set(handler)
    }

    private fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"
}
