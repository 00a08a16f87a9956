package com.fenvovel.ai.data.network.dto

/** 一次绘图记录。 */
data class ImageRecordDto(
    val id: Long?,
    val prompt: String?,
    val width: Int?,
    val height: Int?,
    val status: Int?,
    val picUrl: String?,
    val errorMessage: String?,
    val finishTime: String?,
    val createTime: String?
)
