/*
 * Checks how the music, image and video repositories turn repeated get-my reads into a Result, and
 * how UserInfo picks its membership line. The server counts reads per full request URI, so each
 * endpoint and id advances separately, and every test builds its repository on the one Retrofit
 * instance aimed at that server's port.
 */
package com.fenvovel.ai.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.network.api.ImageApi
import com.fenvovel.ai.data.network.api.MusicApi
import com.fenvovel.ai.data.network.api.VideoApi
import com.fenvovel.ai.data.network.serve
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The repositories' polling outcomes against a local server, since the stand-in's records never
 * fail nor hang. get-my: id 1 runs on the first poll and is done after, 2 failed, 3 done, 4 never
 * ends, any other id is unknown (code 404). runTest skips the delays between polls. Robolectric,
 * as kotlinx-coroutines-android's Dispatchers.Main needs android classes.
 */
@RunWith(AndroidJUnit4::class)
class RepositoryRulesTest {
    private val polls = ConcurrentHashMap<String, Int>()
    private val server = serve { ex ->
        val id = ex.requestURI.query.substringAfter("id=").toLong()
        // merge returns the updated count, so the first read of a URI gives 1 and the second gives
        // 2.
        val n = polls.merge(ex.requestURI.toString(), 1, Int::plus)!!
        // For id 1 this yields 10 on the first read and 20 from then on; ids outside the map give
        // null and so the not-found body.
        val status = mapOf(1L to if (n > 1) 20 else 10, 2L to 30, 3L to 20, 4L to 10)[id]
        // The error message is filled only for status 30; otherwise the template writes the
        // literal null, which is JSON null.
        val body = if (status == null) """{"code":404,"msg":"记录不存在"}"""
        else """{"code":0,"data":{"id":$id,"status":$status,"errorMessage":${if (status == 30) "\"版权受限\"" else null}}}"""
        Triple(200, "application/json", body)
    }
    private val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/")
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val timeout = "生成超时，请稍后查看历史记录"

    @After fun stop() = server.stop(0)

    private fun Result<*>.message() = exceptionOrNull()?.message

    @Test
    fun musicKeepsTheSongsThatSucceededNewestFirst() = runTest {
        val music = MusicRepository(retrofit.create(MusicApi::class.java))
        // Ids 1 and 3 finish and 2 failed, so 2 is dropped and 3 is listed before 1.
        assertEquals(listOf(3L, 1L), music.pollUntilDone(listOf(1, 2, 3)).getOrThrow().map { it.id })
        assertEquals("版权受限", music.pollUntilDone(listOf(2)).message())
        // One unknown id fails the whole call even though 3 is done.
        assertEquals("记录不存在", music.pollUntilDone(listOf(3, 9)).message())
        // Id 4 stays at 10, so the 300 ms limit ends the call with the timeout text.
        assertEquals(timeout, music.pollUntilDone(listOf(3, 4), timeoutMs = 300).message())
    }

    @Test
    fun imageAndVideoPollUntilDoneFailedOrTimedOut() = runTest {
        val image = ImageRepository(retrofit.create(ImageApi::class.java))
        assertEquals(20, image.pollUntilDone(1).getOrThrow().status)
        assertEquals("版权受限", image.pollUntilDone(2).message())
        assertEquals("记录不存在", image.pollUntilDone(9).message())
        assertEquals(timeout, image.pollUntilDone(4, timeoutMs = 300).message())

        val video = VideoRepository(retrofit.create(VideoApi::class.java))
        assertEquals(20, video.pollUntilDone(1).getOrThrow().status)
        assertEquals("版权受限", video.pollUntilDone(2).message())
        assertEquals("记录不存在", video.pollUntilDone(9).message())
        assertEquals(timeout, video.pollUntilDone(4, timeoutMs = 300).message())
    }

    @Test
    fun membershipLinePrefersTheExpiryDateThenTheLevel() {
        val users = listOf(
            UserInfo("n", "a", levelName = "黄金会员", expireDate = "2026-01-31"),
            UserInfo("n", "a", levelName = "黄金会员", expireDate = " "),
            UserInfo("n", "a"),
        )
        // A blank expiry falls back to the level; with neither set, the expiry line shows the
        // not-opened text.
        assertEquals(listOf("到期时间: 2026-01-31", "会员等级: 黄金会员", "到期时间: 未开通"), users.map { it.membershipSubtitle })
    }
}
