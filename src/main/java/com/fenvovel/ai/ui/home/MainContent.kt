/*
 * Four content modes: chat, plus image, video and music employees.
 */
package com.fenvovel.ai.ui.home

enum class MainContent {
    Chat, ImageEmployee, VideoEmployee, MusicEmployee
}
