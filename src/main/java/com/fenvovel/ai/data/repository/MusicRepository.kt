/*
 * Wraps each music API call in a Result, turning a response whose code is not 0, or whose required
 * data is missing, into a failure carrying the server message or a fallback text. generate returns
 * task ids, which pollUntilDone checks one by one through getRecord until every task reaches a
 * success or fail status or the deadline passes. Single lookups and history pages are mapped by
 * toRecord, which fills in missing fields with defaults.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.MusicConfig
import com.fenvovel.ai.data.model.MusicRecord
import com.fenvovel.ai.data.network.api.MusicApi
import com.fenvovel.ai.data.network.dto.MusicGenerateRequest
import com.fenvovel.ai.data.network.dto.MusicRecordDto
import kotlinx.coroutines.delay

class MusicRepository(
    private val musicApi: MusicApi
) {

    suspend fun loadConfig(): Result<MusicConfig> = runCatching {
        val body = musicApi.getConfig()
        if (body.code != 0 || body.data == null) {
            throw IllegalStateException(body.msg ?: "加载配置失败")
        }
        val data = body.data
        MusicConfig(
            pointCost = data.pointCost ?: 100,
            model = data.model
        )
    }

    suspend fun generate(
        request: MusicGenerateRequest
    ): Result<List<Long>> = runCatching {
        val body = musicApi.generate(request)
        if (body.code != 0 || body.data.isNullOrEmpty()) {
            throw IllegalStateException(body.msg ?: "生成失败")
        }
        body.data
    }

    suspend fun getRecord(id: Long): Result<MusicRecord> = runCatching {
        val body = musicApi.getMy(id)
        if (body.code != 0 || body.data == null) {
            throw IllegalStateException(body.msg ?: "查询失败")
        }
        body.data.toRecord()
    }

    suspend fun loadHistory(
        pageNo: Int = 1,
        pageSize: Int = 20
    ): Result<List<MusicRecord>> = runCatching {
        val body = musicApi.getMyPage(pageNo, pageSize)
        if (body.code != 0) throw IllegalStateException(body.msg ?: "加载历史失败")
        // Entries without an id are dropped before mapping, so history never holds the 0L id that
        // toRecord would substitute.
        body.data?.list.orEmpty().mapNotNull { it.id?.let { _ -> it.toRecord() } }
    }

    suspend fun deleteRecord(id: Long): Result<Boolean> = runCatching {
        val body = musicApi.deleteMy(id)
        if (body.code != 0) throw IllegalStateException(body.msg ?: "删除失败")
        // A successful response with no data still counts as deleted.
        body.data ?: true
    }

    /**
     * 轮询任务直到全部完成或超时
     */
    suspend fun pollUntilDone(
        ids: List<Long>,
        intervalMs: Long = 5000L,
        timeoutMs: Long = 10 * 60 * 1000L
    ): Result<List<MusicRecord>> = runCatching {
        // With the defaults, this means up to ten minutes of polling, in rounds five seconds
        // apart.
        val deadline = System.currentTimeMillis() + timeoutMs
        val pending = ids.toMutableSet()
        val results = mutableMapOf<Long, MusicRecord>()

        while (System.currentTimeMillis() < deadline && pending.isNotEmpty()) {
            // The loop iterates over a snapshot, so removing ids from pending inside it does not
            // disturb the iteration.
            val currentIds = pending.toList()
            for (id in currentIds) {
                // A single failed lookup aborts the whole poll, and runCatching reports that error
                // as the result.
                val record = getRecord(id).getOrThrow()
                when (record.status) {
                    // Any other status, including in progress or an unknown value, leaves the id
                    // pending for the next round.
                    STATUS_SUCCESS, STATUS_FAIL -> {
                        results[id] = record
                        pending.remove(id)
                    }
                }
            }
            // Skips the wait once the last task has finished.
            if (pending.isNotEmpty()) {
                delay(intervalMs)
            }
        }

        // Fails on timeout even if some tasks already finished, discarding their records.
        if (pending.isNotEmpty()) {
            throw IllegalStateException("生成超时，请稍后查看历史记录")
        }

        // Failed tasks are left out when at least one succeeds; for example, ids 5 and 6 with 6
        // failing return only 5.
        val success = results.values.filter { it.status == STATUS_SUCCESS }
        if (success.isEmpty()) {
            val failMsg = results.values.firstNotNullOfOrNull { it.errorMessage }
            throw IllegalStateException(failMsg ?: "生成失败")
        }

        success.sortedByDescending { it.id }
    }

    companion object {
        const val STATUS_IN_PROGRESS = 10
        const val STATUS_SUCCESS = 20
        const val STATUS_FAIL = 30
    }
}

/**
 * A missing status maps to in progress, so polling keeps waiting on that record.
 */
internal fun MusicRecordDto.toRecord(): MusicRecord =
    MusicRecord(
        id = id ?: 0L,
        title = title.orEmpty().ifEmpty { "未命名歌曲" },
        lyric = lyric,
        imageUrl = imageUrl,
        audioUrl = audioUrl,
        status = status ?: MusicRepository.STATUS_IN_PROGRESS,
        generateMode = generateMode,
        description = description,
        tags = tags,
        duration = duration,
        errorMessage = errorMessage
    )
