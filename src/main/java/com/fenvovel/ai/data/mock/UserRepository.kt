/*
 * Defines the source that supplies the current user's profile.
 */
package com.fenvovel.ai.data.mock

interface UserRepository {
    fun getUserInfo(): UserInfo
}
