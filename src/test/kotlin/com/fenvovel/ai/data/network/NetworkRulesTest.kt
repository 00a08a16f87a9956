/*
 * Checks the app's network rules: AuthInterceptor's headers and its logout on 401, SseChatClient's
 * frame handling, and MediaUrlResolver's URL rewriting. Requests go either to StubBackend through
 * the app's AppContainer, or to a local HttpServer made by serve that the test's OkHttpClient uses
 * as its HTTP proxy. Each request to that server takes the next queued answer and records its
 * headers, so answers must be queued before the call, and seen is indexed in call order. The
 * unauthorized counter counts logouts, and the token store is checked to be empty after each one.
 */
package com.fenvovel.ai.data.network

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvovel.ai.FenvoVelApplication
import com.fenvovel.ai.data.network.dto.SendMessageRequest
import com.fenvovel.stub.StubBackend
import com.google.gson.Gson
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A local HTTP server for answers the stand-in never gives; [answer] returns status, content type, body. */
internal fun serve(answer: (HttpExchange) -> Triple<Int, String, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 above lets the system pick a free port. Every path lands in this one handler,
        // which sends the status, content type and body that answer returns.
        createContext("/") { ex ->
            val (status, type, body) = answer(ex)
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", type)
            // A length of -1 tells HttpServer there is no body, so an empty body such as a bare
            // 401 is sent without content; otherwise the exact byte count is declared.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

/** AuthInterceptor, SseChatClient and MediaUrlResolver: the stand-in through AppContainer, plus a local server. */
@RunWith(AndroidJUnit4::class)
class NetworkRulesTest {
    companion object {
        /**
         * Starts StubBackend when the class is first used, before any test reaches the app's
         * repositories.
         */
        init { StubBackend.ensureStarted() }
    }

    private val app = ApplicationProvider.getApplicationContext<FenvoVelApplication>().appContainer
    private val tokens = app.tokenStore
    private val unauthorized = AtomicInteger()
    private val onUnauthorized = { unauthorized.incrementAndGet(); Unit }

    private val answers = ConcurrentLinkedQueue<Triple<Int, String, String>>()
    private val seen = CopyOnWriteArrayList<Headers>()
    /**
     * Each request records its headers and takes the next queued answer, in the order they were
     * queued.
     */
    private val server = serve { seen += it.requestHeaders; answers.remove() }

    // The local server is this client's proxy, so it answers for any URL, the SSE client's fixed one too.
    private val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, server.address))
        .addInterceptor(AuthInterceptor(tokens, Gson(), onUnauthorized)).build()
    private val sse = SseChatClient(client, Gson(), tokens, onUnauthorized)

    @After fun stop() = server.stop(0)

    private fun save(token: String) = runBlocking { tokens.saveTokens(token, "refresh") }
    private fun token() = runBlocking { tokens.getAccessToken() }
    /**
     * Any URL works because the proxy receives every request; the response is closed at once,
     * since only the request headers matter.
     */
    private fun get() = client.newCall(Request.Builder().url("http://api.test/x").build()).execute().close()

    /** One stream to its end: the deltas, then "done" or the error's message. */
    private fun stream(send: (SseChatClient.StreamCallback) -> Unit): Pair<List<String>, String?> {
        val deltas = CopyOnWriteArrayList<String>()
        val end = CompletableFuture<String?>()
        send(object : SseChatClient.StreamCallback {
            override fun onDelta(delta: String) { deltas += delta }
            override fun onDone() { end.complete("done") }
            override fun onError(error: Throwable) { end.complete(error.message) }
        })
        return end.get(10, TimeUnit.SECONDS).let { deltas.toList() to it }
    }

    @Test
    fun requestsCarryTheHeadersAndA401StatusOrCodeLogsOut() {
        // The app's own clients call this hook too, so logouts through the repository are counted.
        app.onUnauthorized = onUnauthorized
        save("tok")
        answers += Triple(200, "application/json", """{"code":0}""")
        get()
        // Authorization is "Bearer " plus the stored token; tenant-id and terminal are fixed
        // values on every request.
        assertEquals(listOf("1", "31", "Bearer tok"), listOf("tenant-id", "terminal", "Authorization").map { seen[0].getFirst(it) })
        assertEquals(0, unauthorized.get())

        // code 401 in the body: the stand-in's answer to an unknown token, through the app's Retrofit client
        assertEquals("账号未登录", runBlocking { app.userRepository.loadUserInfo() }.exceptionOrNull()?.message)
        assertEquals(1, unauthorized.get())
        assertNull(token())

        // A token that already starts with "Bearer " is sent as it is, not prefixed a second time.
        save("Bearer tok")
        answers += Triple(401, "text/plain", "")
        get()
        assertEquals("Bearer tok", seen[1].getFirst("Authorization"))
        assertEquals(2, unauthorized.get())
        assertNull(token())
    }

    @Test
    fun sseStreamsDeltasInOrderAndEndsOnErrorAnd401() {
        app.onUnauthorized = onUnauthorized
        save(StubBackend.loginToken())
        val chat = app.chatRepository
        val id = runBlocking { chat.createConversation(9001).getOrThrow() }
        val (deltas, end) = stream { chat.sendMessageStream(id, "怎么给新品牌定位", emptyList(), it) }
        assertEquals("done", end)
        // The joined deltas must equal the stored reply and number more than one, so the reply
        // really arrived in pieces.
        assertEquals(runBlocking { chat.loadMessages(id).getOrThrow().last().content }, deltas.joinToString(""))
        assertTrue(deltas.size > 1)
        // An unknown conversation id ends with the server's message and no deltas.
        assertEquals(emptyList<String>() to "对话不存在", stream { chat.sendMessageStream(-1, "x", emptyList(), it) })

        // an unknown token on the app's SSE client
        save("stale")
        stream { chat.sendMessageStream(id, "x", emptyList(), it) }
        assertEquals(1, unauthorized.get())
        assertNull(token())

        // a 401 frame after skipped comment, event and [DONE] lines; nothing after it is read
        val frame = """data:{"code":0,"data":{"receive":{"content":"前"}}}"""
        // After the first frame gives "前", the ": ping" comment, the event line and the [DONE]
        // data are passed over. The code-401 frame then ends the stream with its msg and logs out,
        // and the repeated frame after it never becomes a delta.
        answers += Triple(200, "text/event-stream", "$frame\n\n: ping\nevent: message\ndata:[DONE]\n\ndata:{\"code\":401,\"msg\":\"请重新登录\"}\n\n$frame\n\n")
        save("tok")
        assertEquals(listOf("前") to "请重新登录", stream { sse.sendStream(SendMessageRequest(id, "x"), it) })
        assertEquals(2, unauthorized.get())
        assertNull(token())

        answers += Triple(401, "text/plain", "")
        // A plain HTTP 401 status ends the stream with "SSE HTTP 401" before any frame is read.
        assertEquals(emptyList<String>() to "SSE HTTP 401", stream { sse.sendStream(SendMessageRequest(id, "x"), it) })
        assertEquals(3, unauthorized.get())
    }

    @Test
    fun mediaUrlsResolveAgainstTheApiOrigin() {
        // Results keep only the scheme, host and port of the base; its /app-api/ path is dropped.
        val base = "http://api.test:8080/app-api/"
        // Relative paths, with or without a leading slash and surrounding spaces, are joined to
        // the origin. Loopback absolute URLs, whatever the letter case of their scheme, are moved
        // onto the origin. Other hosts are kept, and blank input gives null.
        val cases = mapOf(
            "/infra/a.png" to "http://api.test:8080/infra/a.png",
            " infra/a.png " to "http://api.test:8080/infra/a.png",
            "http://localhost:48080/v.mp4" to "http://api.test:8080/v.mp4",
            "HTTPS://127.0.0.1/v.mp4" to "http://api.test:8080/v.mp4",
            "https://cdn.test/a.png" to "https://cdn.test/a.png",
            " " to null,
        )
        assertEquals(cases.values.toList(), cases.keys.map { MediaUrlResolver.resolve(it, base) })
        assertNull(MediaUrlResolver.resolve(null, base))
        // A base with https and no trailing slash still yields its origin plus the relative path.
        assertEquals("https://api.test/a.png", MediaUrlResolver.resolve("a.png", "https://api.test/app-api"))
        // isVideoUrl accepts a video extension in any letter case or a /video/ path segment, and
        // rejects an image.
        assertEquals(listOf(true, true, false), listOf("a/B.MOV", "x/video/1", "a.png").map(MediaUrlResolver::isVideoUrl))
    }
}
