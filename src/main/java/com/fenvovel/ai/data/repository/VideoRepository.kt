/*
 * Wraps each VideoApi call in a Result, turning a non-zero code or missing data into a failure
 * that carries the server message or a fallback text. Config, record and history responses are
 * mapped into model objects, and absent fields get defaults. pollUntilDone calls getRecord
 * repeatedly until the status reaches success or failure, or until time runs out.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.VideoConfig
import com.fenvovel.ai.data.model.VideoRecord
import com.fenvovel.ai.data.network.api.VideoApi
import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.PageResult
import com.fenvovel.ai.data.network.dto.VideoConfigDto
import com.fenvovel.ai.data.network.dto.VideoGenerateRequest
import com.fenvovel.ai.data.network.dto.VideoRecordDto
import kotlinx.coroutines.delay

/**
 * 视频生成数据仓库
 */
class VideoRepository(
    private val videoApi: VideoApi,
) {

    suspend fun loadConfig(): Result<VideoConfig> = runCatching {
        val resp = videoApi.getConfig()
        // error throws inside runCatching, so a bad response becomes Result.failure rather than
        // escaping to the caller.
        if (resp.code != 0 || resp.data == null) {
            error(resp.msg ?: "加载配置失败")
        }
        val dto = resp.data
        VideoConfig(
            pointCost = dto.pointCost ?: 400,
            ratios = dto.ratios?.takeIf { it.isNotEmpty() } ?: VideoConfig.DEFAULT_RATIOS,
            durations = dto.durations?.takeIf { it.isNotEmpty() } ?: VideoConfig.DEFAULT_DURATIONS,
            resolutions = dto.resolutions?.takeIf { it.isNotEmpty() } ?: VideoConfig.DEFAULT_RESOLUTIONS,
            publicMaterials = dto.publicMaterials ?: emptyList(),
        )
    }

    suspend fun generate(request: VideoGenerateRequest): Result<Long> = runCatching {
        val resp = videoApi.generate(request)
        if (resp.code != 0 || resp.data == null) {
            error(resp.msg ?: "生成失败")
        }
        resp.data
    }

    suspend fun getRecord(id: Long): Result<VideoRecord> = runCatching {
        val resp = videoApi.getMy(id)
        if (resp.code != 0 || resp.data == null) {
            error(resp.msg ?: "查询失败")
        }
        resp.data.toRecord()
    }

    suspend fun loadHistory(pageNo: Int = 1, pageSize: Int = 20): Result<List<VideoRecord>> = runCatching {
        val resp = videoApi.getMyPage(pageNo, pageSize)
        // Unlike the other calls, null data here is not an error and yields an empty list.
        if (resp.code != 0) {
            error(resp.msg ?: "加载历史失败")
        }
        // 跳过没有 id 的记录
        resp.data?.list.orEmpty().mapNotNull { dto -> dto.id?.let { dto.toRecord() } }
    }

    suspend fun deleteRecord(id: Long): Result<Boolean> = runCatching {
        val resp = videoApi.deleteMy(id)
        if (resp.code != 0) {
            error(resp.msg ?: "删除失败")
        }
        // A zero code with null data counts as a successful delete.
        resp.data ?: true
    }

    /** 轮询直到成功/失败或超时 */
    suspend fun pollUntilDone(
        id: Long,
        intervalMs: Long = 5000L,
        timeoutMs: Long = 10 * 60_000L,
    ): Result<VideoRecord> = runCatching {
        // With the defaults, the loop checks every 5 s for up to 10 minutes, about 120 polls.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // getOrThrow rethrows a lookup failure, so one failed query ends polling instead of
            // retrying.
            val rec = getRecord(id).getOrThrow()
            when (rec.status) {
                // Any other status, including 10, falls through to delay and another poll.
                STATUS_FAIL -> error(rec.errorMessage ?: "生成失败")
                STATUS_SUCCESS -> return@runCatching rec
            }
            delay(intervalMs)
        }
        error("生成超时，请稍后查看历史记录")
    }

    companion object {
        const val STATUS_IN_PROGRESS = 10
        const val STATUS_SUCCESS = 20
        const val STATUS_FAIL = 30
    }
}

/**
 * A missing status becomes in-progress, so pollUntilDone keeps waiting. A missing id becomes 0,
 * though loadHistory drops DTOs without an id before calling this.
 */
private fun VideoRecordDto.toRecord() = VideoRecord(
    id = id ?: 0L,
    prompt = prompt ?: "",
    mode = mode,
    status = status ?: VideoRepository.STATUS_IN_PROGRESS,
    videoUrl = videoUrl,
    coverUrl = coverUrl,
    ratio = ratio,
    duration = duration,
    resolution = resolution,
    errorMessage = errorMessage
)
