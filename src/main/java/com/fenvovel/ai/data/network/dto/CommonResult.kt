package com.fenvovel.ai.data.network.dto

/**
 * 统一返回体。
 */
data class CommonResult<T>(
    val code: Int,
    val msg: String?,
    val data: T
)
