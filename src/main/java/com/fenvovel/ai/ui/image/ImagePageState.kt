package com.fenvovel.ai.ui.image

/**
 * Screen phases. Generating spans submission and the polling wait.
 */
enum class ImagePageState {
    /** 输入区域，参数选择 */
    Idle,
    /** 生成中（轮询等待） */
    Generating,
    /** 结果展示 */
    Result,
}
