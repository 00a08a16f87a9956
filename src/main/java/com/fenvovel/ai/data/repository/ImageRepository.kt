/*
 * Wraps the image API in Result values: a non-zero code or missing data becomes an
 * IllegalStateException carrying the server message or a fallback text. draw submits a request and
 * yields a record id. pollUntilDone then reads that record through getRecord until it succeeds,
 * fails or times out. DTOs become records via toRecord, which fills missing fields with defaults.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.ImageConfig
import com.fenvovel.ai.data.model.ImageRecord
import com.fenvovel.ai.data.network.api.ImageApi
import com.fenvovel.ai.data.network.dto.ImageDrawRequest
import com.fenvovel.ai.data.network.dto.ImageRecordDto
import kotlinx.coroutines.delay

/** 图片生成仓库 */
class ImageRepository(private val imageApi: ImageApi) {

    /** 加载可选尺寸与价格配置 */
    suspend fun loadConfig(): Result<ImageConfig> =
        runCatching {
            val resp = imageApi.getConfig()
            if (resp.code != 0 || resp.data == null) throw IllegalStateException(resp.msg ?: "加载配置失败")
            val dto = resp.data
            ImageConfig(
                pointCost = dto.pointCost ?: 100,
                ratios = dto.ratios?.ifEmpty { ImageConfig.DEFAULT_RATIOS } ?: ImageConfig.DEFAULT_RATIOS
            )
        }

    /** 提交生图，返回记录 ID */
    suspend fun draw(prompt: String, ratio: String, quality: String, conversationId: Long? = null, referImageUrl: String? = null): Result<Long> =
        runCatching {
            val resp = imageApi.draw(ImageDrawRequest(prompt, ratio, quality, conversationId, referImageUrl))
            if (resp.code != 0 || resp.data == null) throw IllegalStateException(resp.msg ?: "生成失败")
            resp.data
        }

    /** 查询单条记录 */
    suspend fun getRecord(id: Long): Result<ImageRecord> =
        runCatching {
            val resp = imageApi.getMy(id)
            if (resp.code != 0 || resp.data == null) throw IllegalStateException(resp.msg ?: "查询失败")
            resp.data.toRecord()
        }

    /** 加载历史列表 */
    suspend fun loadHistory(pageNo: Int = 1, pageSize: Int = 20): Result<List<ImageRecord>> =
        runCatching {
            val resp = imageApi.getMyPage(pageNo, pageSize)
            // Unlike the other calls, null data is not an error here; it yields an empty list.
            if (resp.code != 0) throw IllegalStateException(resp.msg ?: "加载历史失败")
            // Items with a null id are dropped, so toRecord's 0 default never reaches history.
            resp.data?.list.orEmpty().mapNotNull { it.id?.let { _ -> it.toRecord() } }
        }

    /** 轮询直到生成完成或超时 */
    suspend fun pollUntilDone(id: Long, intervalMs: Long = 2_000, timeoutMs: Long = 120_000): Result<ImageRecord> =
        runCatching {
            // With the defaults of 120000 ms and 2000 ms this allows at most about 60 polls, fewer
            // since each request's own time counts too.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // A failed lookup ends polling at once instead of being retried.
                val record = getRecord(id).getOrThrow()
                when (record.status) {
                    STATUS_SUCCESS -> return@runCatching record
                    STATUS_FAIL -> throw IllegalStateException(record.errorMessage ?: "生成失败")
                    else -> delay(intervalMs)
                }
            }
            throw IllegalStateException("生成超时，请稍后查看历史记录")
        }

    companion object {
        /** 生图状态：已完成 */
        const val STATUS_SUCCESS = 20
        /** 生图状态：失败 */
        const val STATUS_FAIL = 30
        /** 生图状态：生成中 */
        const val STATUS_IN_PROGRESS = 10
    }
}

/**
 * A missing status maps to in-progress, so pollUntilDone keeps waiting on such a record.
 */
internal fun ImageRecordDto.toRecord(): ImageRecord =
    ImageRecord(
        id = id ?: 0L,
        prompt = prompt.orEmpty(),
        width = width,
        height = height,
        status = status ?: ImageRepository.STATUS_IN_PROGRESS,
        picUrl = picUrl,
        errorMessage = errorMessage
    )
