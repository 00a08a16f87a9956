/*
 * Persists the access and refresh tokens in DataStore preferences and keeps the access token in a
 * volatile memory cache, so it can be read without suspending. The cache is filled whenever
 * accessTokenFlow emits, by getAccessToken and by saveTokens, and is emptied by clear.
 * peekAccessToken returns null until one of these has run.
 */
package com.fenvovel.ai.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Token 持久化存储
 */
class TokenStore(private val context: Context) {

    // 内存缓存，供同步读取
    @Volatile private var accessTokenCache: String? = null

    private val accessTokenKey = stringPreferencesKey("access_token")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")

    /** 响应式 accessToken Flow */
    val accessTokenFlow: Flow<String?> = getDataStore(context).data.map { prefs ->
        val token = prefs[accessTokenKey]
        accessTokenCache = token
        token
    }

    /** 同步获取 accessToken */
    fun peekAccessToken(): String? = accessTokenCache

    /** 挂起获取 accessToken */
    suspend fun getAccessToken(): String? {
        // A non-null cached token skips the DataStore read. A null cache, whether never loaded or
        // holding no stored token, always reads DataStore.
        accessTokenCache?.let { return it }
        val token = accessTokenFlow.first()
        accessTokenCache = token
        return token
    }

    /** 挂起获取 refreshToken */
    suspend fun getRefreshToken(): String? {
        return getDataStore(context).data.first()[refreshTokenKey]
    }

    /** 保存 Token 对 */
    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        getDataStore(context).edit { prefs ->
            prefs[accessTokenKey] = accessToken
            prefs[refreshTokenKey] = refreshToken
        }
        // The cache changes only after the edit finishes, so a write that throws leaves the old
        // cached value in place.
        accessTokenCache = accessToken
    }

    /** 清除所有 Token */
    suspend fun clear() {
        getDataStore(context).edit { prefs ->
            prefs.remove(accessTokenKey)
            prefs.remove(refreshTokenKey)
        }
        accessTokenCache = null
    }

    /** 是否已登录 */
    suspend fun hasToken(): Boolean = !getAccessToken().isNullOrBlank()
}
