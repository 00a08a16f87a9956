/*
 * Creates the app-wide dependency container when the process starts, and gives Coil an image
 * loader that sends its HTTP requests through OkHttp with basic request logging and crossfade
 * turned on.
 */
package com.fenvovel.ai

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.fenvovel.ai.data.AppContainer
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class FenvoVelApplication : Application(), ImageLoaderFactory {

    /**
     * This is only set in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContainer(this)
    }

    override fun newImageLoader(): ImageLoader {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(httpClient)
            .crossfade(true)
            .build()
    }
}
