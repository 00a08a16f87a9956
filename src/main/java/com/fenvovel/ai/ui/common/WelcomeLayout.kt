/*
 * Five plain constants with no properties, chosen between by identity.
 */
package com.fenvovel.ai.ui.common

/** 欢迎页布局样式 */
enum class WelcomeLayout {
    SIMPLE,

    GREETING_BUBBLE,

    DUAL_BUTTONS,

    SINGLE_BUTTON,

    MODE_CARDS
}
