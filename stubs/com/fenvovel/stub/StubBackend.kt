/*
 * STAND-IN BACKEND. This is not the app's real server: the app's backend (the "app-api" HTTP server
 * behind login, chat, files and AI generation) cannot be had here, so this small server stands in
 * for it in tests and local runs. It keeps all its state in memory (one seeded account, tokens,
 * conversations, messages, uploaded files, generation records) and loses it when the JVM ends.
 * It really does the plain work of each call (checks tokens, stores and lists, spends points,
 * serves files back). What no package here can do, an AI model, is replaced by a plain stand-in
 * computed from the input: a chat reply built from the user's text, a picture drawn at the
 * requested ratio with colours from the prompt, a short tone as the song, a placeholder file as
 * the video (see StubMedia).
 *
 * Every JSON body is {"code":0,"msg":null,"data":...}; errors have code != 0 and a msg. A missing
 * or unknown token answers HTTP 200 with {"code":401,"msg":"账号未登录","data":null}, which the
 * app's AuthInterceptor reads as "log in again". Paths lie under the base URL's path (/app-api).
 */
package com.fenvovel.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Requests enter handle, which strips the base path and routes them in order. File downloads are
 * served with no token, as are the stub/ calls and login or refresh. For any other call, the
 * bearer token is resolved to a user first, and the call is then dispatched on its method and
 * path. The streaming chat stores its messages under the lock but writes its SSE frames after the
 * lock is released. Image, video and music calls spend points up front and add a running Record,
 * linked to an assistant message when a conversationId is given. A record is finished by its
 * second get-my read. Once it has been polled, a later message list or record page also finishes
 * it. Finishing builds its files through StubMedia and stores them under URLs that the file route
 * serves. The public helpers reach the server over HTTP only after ensureStarted has run.
 */
object StubBackend {
    /** The seeded account. */
    const val MOBILE = "13800138000"
    const val PASSWORD = "123456"
    const val NICKNAME = "测试用户"
    const val LEVEL_NAME = "黄金会员"
    const val START_POINTS = 1000

    /** What one generation costs (music: per request, which yields two songs). */
    const val IMAGE_POINT_COST = 50
    const val VIDEO_POINT_COST = 200
    const val MUSIC_POINT_COST = 40

    const val ADVISOR_CATEGORY = "锦囊AI九大军师"
    const val EMPLOYEE_CATEGORY = "锦囊AI数字员工"
    const val IMAGE_EMPLOYEE_ID = 9010L
    const val VIDEO_EMPLOYEE_ID = 9011L
    const val MUSIC_EMPLOYEE_ID = 9012L

    /** Error codes (code != 0 in the body). */
    const val UNAUTHORIZED_CODE = 401
    const val BAD_CREDENTIALS_CODE = 1_002_000_000
    const val BAD_REQUEST_CODE = 400
    const val NOT_FOUND_CODE = 404
    const val NOT_ENOUGH_POINTS_CODE = 1_004_008_000

    /** Record status: 10 running, 20 done (30 failed is never produced here). */
    const val STATUS_RUNNING = 10
    const val STATUS_DONE = 20

    private const val DEFAULT_BASE_URL = "http://127.0.0.1:18089/app-api"
    private const val JSON = "application/json;charset=UTF-8"
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private val IMAGE_RATIOS = listOf("21:9", "16:9", "4:3", "1:1", "3:4", "9:16")
    private val VIDEO_RATIOS = listOf("16:9", "4:3", "1:1", "3:4", "9:16", "21:9")
    private val VIDEO_DURATIONS = listOf(5, 10)
    private val VIDEO_RESOLUTIONS = listOf("480p", "720p", "1080p")

    private class User(val id: Long, val mobile: String, val password: String, val nickname: String, var points: Int)

    private class Role(val id: Long, val name: String, val category: String, val description: String, val sort: Int)

    private class Conversation(val id: Long, val userId: Long, val roleId: Long, var title: String)

    private class Message(
        val id: Long,
        val conversationId: Long,
        val type: String,
        var content: String,
        var attachmentUrls: List<String>,
    )

    private class StoredFile(val id: Long, val name: String, val bytes: ByteArray, val contentType: String)

    /** One generation; kind is "image", "video" or "music", req the request body as sent. */
    private class Record(
        val id: Long,
        val kind: String,
        val userId: Long,
        val req: JsonObject,
        val assistantMessageId: Long?,
        val variant: Int = 0,
        val title: String? = null,
    ) {
        val createTime: String = LocalDateTime.now().format(timeFormat)
        var status = STATUS_RUNNING
        var polls = 0
        var finishTime: String? = null
        val urls = mutableMapOf<String, String>()
    }

    private class StubError(val code: Int, message: String, val httpStatus: Int = 200) : RuntimeException(message)

    /** The advisors of the app's MockAdvisorRepository (same names and slogans) and the three employees. */
    private val roles = listOf(
        Role(9001, "总裁决策官", ADVISOR_CATEGORY, "替你站在高处，帮你把“方向选对”。", 1),
        Role(9002, "品牌战略定位官", ADVISOR_CATEGORY, "帮你找准定位，让品牌一击即中。", 2),
        Role(9003, "短视频IP策划官", ADVISOR_CATEGORY, "帮你打造爆款短视频IP。", 3),
        Role(9004, "金牌销冠打造官", ADVISOR_CATEGORY, "复制销冠经验，人人都是金牌销售。", 4),
        Role(9005, "爆款文案变现官", ADVISOR_CATEGORY, "让每一句文案都能带来转化。", 5),
        Role(9006, "哈佛超级助理", ADVISOR_CATEGORY, "像哈佛高材生一样辅佐你。", 6),
        Role(9007, "组织人事官", ADVISOR_CATEGORY, "帮你搭班子、带队伍、定机制。", 7),
        Role(9008, "周易智慧官", ADVISOR_CATEGORY, "用东方智慧为你拨开迷雾。", 8),
        Role(9009, "法务风控官", ADVISOR_CATEGORY, "提前避坑，为你的生意保驾护航。", 9),
        Role(IMAGE_EMPLOYEE_ID, "图片员工", EMPLOYEE_CATEGORY, "输入提示词，即刻开启视觉创意之旅", 10),
        Role(VIDEO_EMPLOYEE_ID, "视频员工", EMPLOYEE_CATEGORY, "描述画面，生成一段短视频", 11),
        Role(MUSIC_EMPLOYEE_ID, "音乐员工", EMPLOYEE_CATEGORY, "写下描述或歌词，创作一首歌", 12),
    )

    // In-memory state; every access holds `lock`.
    private val lock = Any()
    private var seq = 1000L
    private val users = mutableMapOf<String, User>() // by mobile
    private val tokens = mutableMapOf<String, Long>() // access token -> user id
    private val refreshTokens = mutableMapOf<String, Long>()
    private val conversations = linkedMapOf<Long, Conversation>()
    private val messages = linkedMapOf<Long, Message>()
    private val files = mutableMapOf<Long, StoredFile>()
    private val records = linkedMapOf<Long, Record>()
    private var publicMaterials: List<String> = emptyList()

    private var server: HttpServer? = null
    private var baseUrl = DEFAULT_BASE_URL
    private var basePath = "/app-api"
    private var fileBase = ""

    init {
        seedUsers()
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts the server once (per class loader) at the address of the system property
     * `fenvovel.api.base.url` and returns that base URL. When the port is already bound, by an
     * instance of another class loader for example, it just returns the URL.
     */
    @Synchronized
    fun ensureStarted(): String {
        if (server != null) return baseUrl
        val url = System.getProperty("fenvovel.api.base.url", DEFAULT_BASE_URL).trimEnd('/')
        val uri = URI(url)
        val host = uri.host ?: "127.0.0.1"
        val port = if (uri.port > 0) uri.port else 80
        baseUrl = url
        basePath = uri.path.orEmpty().trimEnd('/')
        fileBase = "${uri.scheme}://$host:$port$basePath/infra/file/get"
        val created = try {
            HttpServer.create(InetSocketAddress(host, port), 0)
        } catch (e: BindException) {
            return url // another instance serves this port
        }
        created.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        created.createContext("$basePath/") { handle(it) }
        synchronized(lock) {
            publicMaterials = listOf("城市夜景", "山间云海").mapIndexed { i, name ->
                val (w, h) = StubMedia.ratioSize("16:9", 320)
                storeFile("material-${i + 1}.png", StubMedia.png("公共素材 $name", w, h))
            }
        }
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and does
        // not keep the JVM alive.
        Thread { created.start() }.apply { isDaemon = true; start(); join() }
        server = created
        return url
    }

    /** Sets an account's point balance (through HTTP, so it reaches whichever instance serves). */
    fun setPoints(mobile: String, points: Int) {
        call("POST", "stub/points?mobile=${enc(mobile)}&points=$points")
    }

    /** Forgets conversations, messages and records and restores the seeded balance (tokens stay valid). */
    fun reset() {
        call("POST", "stub/reset")
    }

    /** Logs in through HTTP and returns a fresh access token, e.g. to preload the app's token store. */
    fun loginToken(mobile: String = MOBILE, password: String = PASSWORD): String {
        val data = call("POST", "member/auth/login", gson.toJson(mapOf("mobile" to mobile, "password" to password)))
        return data.getAsJsonObject("data").get("accessToken").asString
    }

    private fun call(method: String, path: String, body: String? = null): JsonObject {
        val conn = URL("${ensureStarted()}/$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", JSON)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val text = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        val json = JsonParser.parseString(text).asJsonObject
        check(json.get("code").asInt == 0) { "stub call $path failed: ${json.str("msg")}" }
        return json
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath.removePrefix(basePath).trim('/')
            val method = ex.requestMethod.uppercase()
            val query = parseQuery(ex.requestURI.rawQuery)
            if (path.startsWith("infra/file/get/") && (method == "GET" || method == "HEAD")) return serveFile(ex, path)
            try {
                if (path.startsWith("stub/")) return reply(ex, synchronized(lock) { admin(path, query) })
                if (method == "POST" && path == "member/auth/login") return reply(ex, synchronized(lock) { login(json(body)) })
                if (method == "POST" && path == "member/auth/refresh-token") {
                    return reply(ex, synchronized(lock) { refresh(query["refreshToken"]) })
                }
                val user = synchronized(lock) { userOf(ex) }
                    ?: return write(ex, 200, JSON, result(UNAUTHORIZED_CODE, "账号未登录", null))
                when {
                    method == "POST" && path == "ai/chat/message/send-stream" -> sendStream(ex, user, body)
                    method == "POST" && path == "infra/file/upload" -> reply(ex, synchronized(lock) { upload(ex, body) })
                    else -> reply(ex, synchronized(lock) { route(method, path, query, user, body) })
                }
            } catch (e: StubError) {
                write(ex, e.httpStatus, JSON, result(e.code, e.message, null))
            }
        } catch (e: Exception) {
            runCatching { write(ex, 500, JSON, result(500, "系统异常：$e", null)) }
        } finally {
            ex.close()
        }
    }

    private fun route(method: String, path: String, q: Map<String, String>, user: User, raw: ByteArray): Any? {
        val gen = Regex("ai/(image|video|music)/(get-my|my-page|delete-my)").matchEntire(path)
        if (gen != null) {
            val kind = gen.groupValues[1]
            return when ("$method ${gen.groupValues[2]}") {
                "GET get-my" -> getRecord(user, kind, q.long("id"))
                "GET my-page" -> recordPage(user, kind, q)
                "DELETE delete-my" -> deleteRecord(user, kind, q.long("id"))
                else -> notFound(method, path)
            }
        }
        val body by lazy { json(raw) }
        return when ("$method $path") {
            "GET member/user/get" -> userJson(user)
            "GET ai/chat-role/my-page" -> rolePage(q)
            "GET ai/chat/conversation/my-list" ->
                conversations.values.filter { it.userId == user.id }.sortedByDescending { it.id }.map(::conversationJson)
            "POST ai/chat/conversation/create-my" -> createConversation(user, body)
            "DELETE ai/chat/conversation/delete-my" -> deleteConversation(user, q.long("id"))
            "GET ai/chat/message/list-by-conversation-id" -> listMessages(user, q.long("conversationId"))
            "POST ai/chat/message/send" -> chat(user, body).let { (sent, answer) ->
                mapOf("send" to payloadJson(sent), "receive" to payloadJson(answer))
            }
            "DELETE ai/chat/message/delete" -> deleteMessage(user, q.long("id"))
            "GET ai/image/config" -> mapOf("pointCost" to IMAGE_POINT_COST, "defaultModelId" to 1L, "ratios" to IMAGE_RATIOS)
            "GET ai/video/config" -> mapOf(
                "pointCost" to VIDEO_POINT_COST,
                "ratios" to VIDEO_RATIOS,
                "durations" to VIDEO_DURATIONS,
                "resolutions" to VIDEO_RESOLUTIONS,
                "publicMaterials" to publicMaterials,
            )
            "GET ai/music/config" -> mapOf("pointCost" to MUSIC_POINT_COST, "model" to "stand-in-tone")
            "POST ai/image/draw" -> draw(user, body)
            "POST ai/video/generate" -> generateVideo(user, body)
            "POST ai/music/generate" -> generateMusic(user, body)
            else -> notFound(method, path)
        }
    }

    /** Test-only calls, not part of the app's API (no token needed). */
    private fun admin(path: String, q: Map<String, String>): Any? = when (path) {
        "stub/points" -> {
            val user = users[q["mobile"]] ?: fail(NOT_FOUND_CODE, "用户不存在")
            user.points = q["points"]?.toIntOrNull() ?: fail(BAD_REQUEST_CODE, "缺少参数 points")
            true
        }
        "stub/reset" -> {
            conversations.clear()
            messages.clear()
            records.clear()
            users.values.forEach { it.points = START_POINTS }
            true
        }
        else -> notFound("POST", path)
    }

    private fun reply(ex: HttpExchange, data: Any?) = write(ex, 200, JSON, result(0, null, data))

    private fun result(code: Int, msg: String?, data: Any?): String =
        gson.toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data))

    private fun write(ex: HttpExchange, status: Int, contentType: String, text: String) =
        write(ex, status, contentType, text.toByteArray(Charsets.UTF_8))

    private fun write(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true) || bytes.isEmpty()) {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    private fun fail(code: Int, msg: String): Nothing = throw StubError(code, msg)

    private fun notFound(method: String, path: String): Nothing =
        throw StubError(NOT_FOUND_CODE, "接口不存在：$method /$path", 404)

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun Map<String, String>.long(name: String): Long =
        this[name]?.toLongOrNull() ?: fail(BAD_REQUEST_CODE, "缺少参数 $name")

    private fun json(raw: ByteArray): JsonObject {
        val text = String(raw, Charsets.UTF_8)
        if (text.isBlank()) return JsonObject()
        val parsed = runCatching { JsonParser.parseString(text) }.getOrNull() ?: fail(BAD_REQUEST_CODE, "请求体不是合法的 JSON")
        return parsed as? JsonObject ?: fail(BAD_REQUEST_CODE, "请求体应是 JSON 对象")
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.long(name: String): Long? = str(name)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
    private fun JsonObject.int(name: String): Int? = long(name)?.toInt()
    private fun JsonObject.bool(name: String): Boolean? = str(name)?.toBooleanStrictOrNull()
    private fun JsonObject.strList(name: String): List<String> =
        (get(name) as? JsonArray)?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }.orEmpty()

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    private fun now(): String = LocalDateTime.now().format(timeFormat)

    private fun nextId() = ++seq

    private fun String.cpTake(n: Int): String =
        if (codePointCount(0, length) <= n) this else substring(0, offsetByCodePoints(0, n))

    // ------------------------------------------------------------------ accounts

    private fun seedUsers() {
        users.clear()
        users[MOBILE] = User(1L, MOBILE, PASSWORD, NICKNAME, START_POINTS)
    }

    private fun login(body: JsonObject): Any {
        val mobile = body.str("mobile").orEmpty().trim()
        val password = body.str("password").orEmpty()
        if (mobile.isEmpty() || password.isEmpty()) fail(BAD_REQUEST_CODE, "手机号和密码不能为空")
        val user = users[mobile]?.takeIf { it.password == password } ?: fail(BAD_CREDENTIALS_CODE, "账号或密码不正确")
        return issueTokens(user)
    }

    private fun refresh(refreshToken: String?): Any {
        val userId = refreshTokens.remove(refreshToken.orEmpty()) ?: fail(UNAUTHORIZED_CODE, "账号未登录")
        return issueTokens(users.values.first { it.id == userId })
    }

    private fun issueTokens(user: User): Any {
        val access = UUID.randomUUID().toString().replace("-", "")
        val refresh = UUID.randomUUID().toString().replace("-", "")
        tokens[access] = user.id
        refreshTokens[refresh] = user.id
        return mapOf("userId" to user.id, "accessToken" to access, "refreshToken" to refresh)
    }

    private fun userOf(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization")?.trim() ?: return null
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else header
        val id = tokens[token] ?: return null
        return users.values.firstOrNull { it.id == id }
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id,
        "nickname" to u.nickname,
        "avatar" to null,
        "mobile" to u.mobile,
        "email" to null,
        "sex" to 1,
        "point" to u.points,
        "level" to mapOf("id" to 2L, "name" to LEVEL_NAME, "level" to 2, "icon" to null),
    )

    private fun spend(user: User, cost: Int) {
        if (user.points < cost) fail(NOT_ENOUGH_POINTS_CODE, "积分不足，需要 $cost 积分")
        user.points -= cost
    }

    // ------------------------------------------------------------------ roles, conversations, messages

    private fun rolePage(q: Map<String, String>): Any {
        val category = q["category"]?.trim().orEmpty()
        val matching = roles.filter { category.isEmpty() || it.category == category }
        val list = page(matching, q).map {
            mapOf("id" to it.id, "name" to it.name, "avatar" to null, "category" to it.category, "description" to it.description, "sort" to it.sort)
        }
        return mapOf("list" to list, "total" to matching.size.toLong())
    }

    private fun <T> page(items: List<T>, q: Map<String, String>): List<T> {
        val pageNo = q["pageNo"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = q["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 20
        return items.drop((pageNo - 1) * pageSize).take(pageSize)
    }

    private fun conversationJson(c: Conversation) = mapOf("id" to c.id, "title" to c.title, "roleId" to c.roleId, "pinned" to false)

    private fun messageJson(m: Message) = mapOf(
        "id" to m.id,
        "conversationId" to m.conversationId,
        "type" to m.type,
        "content" to m.content,
        "attachmentUrls" to m.attachmentUrls,
    )

    private fun payloadJson(m: Message) = mapOf("id" to m.id, "type" to m.type, "content" to m.content)

    private fun createConversation(user: User, body: JsonObject): Long {
        val roleId = body.long("roleId") ?: fail(BAD_REQUEST_CODE, "缺少参数 roleId")
        val role = roles.firstOrNull { it.id == roleId } ?: fail(NOT_FOUND_CODE, "聊天角色不存在")
        return Conversation(nextId(), user.id, role.id, role.name).also { conversations[it.id] = it }.id
    }

    private fun ownConversation(user: User, id: Long?): Conversation =
        conversations[id]?.takeIf { it.userId == user.id } ?: fail(NOT_FOUND_CODE, "对话不存在")

    private fun deleteConversation(user: User, id: Long): Boolean {
        val c = ownConversation(user, id)
        conversations.remove(c.id)
        messages.values.removeIf { it.conversationId == c.id }
        return true
    }

    private fun listMessages(user: User, conversationId: Long): List<Any> {
        val c = ownConversation(user, conversationId)
        settle(user)
        return messages.values.filter { it.conversationId == c.id }.map(::messageJson)
    }

    private fun deleteMessage(user: User, id: Long): Boolean {
        val m = messages[id]?.takeIf { conversations[it.conversationId]?.userId == user.id } ?: fail(NOT_FOUND_CODE, "消息不存在")
        messages.remove(m.id)
        return true
    }

    /** Adds a message; a conversation's first user message becomes its title. */
    private fun addMessage(c: Conversation, type: String, content: String, urls: List<String> = emptyList()): Message {
        if (type == "user" && content.isNotBlank() && messages.values.none { it.conversationId == c.id && it.type == "user" }) {
            c.title = content.trim().cpTake(20)
        }
        return Message(nextId(), c.id, type, content, urls).also { messages[it.id] = it }
    }

    /** Stores the user's message and the stand-in reply; returns both. */
    private fun chat(user: User, body: JsonObject): Pair<Message, Message> {
        val c = ownConversation(user, body.long("conversationId"))
        val text = body.str("content").orEmpty().trim()
        val attachments = body.strList("attachmentUrls")
        if (text.isEmpty() && attachments.isEmpty()) fail(BAD_REQUEST_CODE, "消息内容不能为空")
        val earlier = if (body.bool("useContext") != false) messages.values.count { it.conversationId == c.id } else 0
        val roleName = roles.firstOrNull { it.id == c.roleId }?.name ?: "AI 助手"
        val sent = addMessage(c, "user", text, attachments)
        return sent to addMessage(c, "assistant", answer(roleName, text, attachments.size, earlier))
    }

    /** The stand-in for the chat model: a reply built from the user's own words. */
    private fun answer(roleName: String, text: String, attachments: Int, earlier: Int): String {
        val t = text.ifEmpty { "附件" }
        val sb = StringBuilder("收到：$t。我是$roleName，这是对「$t」的回答：")
        sb.append("你的问题共 ${t.codePointCount(0, t.length)} 个字")
        if (attachments > 0) sb.append("，附带 $attachments 个附件，我已一并查看")
        if (earlier > 0) sb.append("，并参考了本会话之前的 $earlier 条消息")
        sb.append("。建议先把「${t.cpTake(12)}」拆成目标、现状和下一步三部分，再逐一推进。")
        return sb.toString()
    }

    /** send-stream: the reply goes out as SSE frames `data:{...}` with a short pause, then the body ends. */
    private fun sendStream(ex: HttpExchange, user: User, raw: ByteArray) {
        val frames = try {
            val (sent, answer) = synchronized(lock) { chat(user, json(raw)) }
            pieces(answer.content, 6).map { piece ->
                result(0, null, mapOf("send" to payloadJson(sent), "receive" to mapOf("id" to answer.id, "type" to "assistant", "content" to piece)))
            }
        } catch (e: StubError) {
            listOf(result(e.code, e.message, null)) // SseChatClient reports a code != 0 frame as an error
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream;charset=UTF-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        for (frame in frames) {
            out.write("data:$frame\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
            Thread.sleep(30)
        }
        out.close()
    }

    private fun pieces(s: String, n: Int): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < s.length) {
            val end = if (s.codePointCount(i, s.length) <= n) s.length else s.offsetByCodePoints(i, n)
            out += s.substring(i, end)
            i = end
        }
        return out
    }

    // ------------------------------------------------------------------ files

    private fun storeFile(name: String, bytes: ByteArray, contentType: String? = null): String {
        val f = StoredFile(nextId(), name, bytes, StubMedia.contentTypeOf(name, contentType))
        files[f.id] = f
        return "$fileBase/${f.id}/${enc(f.name)}"
    }

    /** The bytes behind a URL this server handed out, if any. */
    private fun bytesOf(url: String?): ByteArray? =
        url?.let { Regex("/infra/file/get/(\\d+)/").find(it) }?.let { files[it.groupValues[1].toLong()]?.bytes }

    private fun upload(ex: HttpExchange, body: ByteArray): String {
        val parts = StubMedia.parseMultipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
        val file = parts.firstOrNull { it.name == "file" } ?: fail(BAD_REQUEST_CODE, "缺少上传文件 file")
        // The "directory" part is accepted but plays no role here.
        val name = file.filename?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() } ?: "upload.bin"
        return storeFile(name, file.bytes, file.contentType)
    }

    private fun serveFile(ex: HttpExchange, path: String) {
        val id = path.split('/').getOrNull(3)?.toLongOrNull()
        val file = synchronized(lock) { files[id] }
        if (file == null) {
            write(ex, 404, JSON, result(NOT_FOUND_CODE, "文件不存在", null))
        } else {
            write(ex, 200, file.contentType, file.bytes)
        }
    }

    // ------------------------------------------------------------------ generation

    private fun requirePrompt(body: JsonObject, what: String): String =
        body.str("prompt")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(BAD_REQUEST_CODE, "请输入$what")

    private fun newRecord(kind: String, user: User, req: JsonObject, assistant: Message?, variant: Int = 0, title: String? = null) =
        Record(nextId(), kind, user.id, req, assistant?.id, variant, title).also { records[it.id] = it }

    private fun draw(user: User, body: JsonObject): Long {
        val prompt = requirePrompt(body, "图片描述")
        val conversation = body.long("conversationId")?.let { ownConversation(user, it) }
        spend(user, IMAGE_POINT_COST)
        val assistant = conversation?.let {
            addMessage(it, "user", prompt, listOfNotNull(body.str("referImageUrl")))
            addMessage(it, "assistant", "正在根据「$prompt」绘制 ${body.str("ratio") ?: "1:1"} 的图片…")
        }
        return newRecord("image", user, body, assistant).id
    }

    private fun generateVideo(user: User, body: JsonObject): Long {
        val prompt = requirePrompt(body, "视频描述")
        val conversation = body.long("conversationId")?.let { ownConversation(user, it) }
        spend(user, VIDEO_POINT_COST)
        val assistant = conversation?.let {
            val inputs = listOfNotNull(body.str("firstFrameUrl"), body.str("lastFrameUrl")) +
                body.strList("referenceImageUrls") + body.strList("referenceVideoUrls")
            addMessage(it, "user", prompt, inputs)
            addMessage(it, "assistant", "正在根据「$prompt」生成视频…")
        }
        return newRecord("video", user, body, assistant).id
    }

    /** One request makes two songs, for one charge. */
    private fun generateMusic(user: User, body: JsonObject): List<Long> {
        val prompt = requirePrompt(body, "歌词描述")
        val conversation = body.long("conversationId")?.let { ownConversation(user, it) }
        spend(user, MUSIC_POINT_COST)
        val title = body.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: prompt.cpTake(10)
        val assistant = conversation?.let {
            addMessage(it, "user", prompt)
            addMessage(it, "assistant", "正在创作歌曲「$title」…")
        }
        return listOf(title, "$title（二）").mapIndexed { i, t -> newRecord("music", user, body, assistant, i, t).id }
    }

    private fun ownRecord(user: User, kind: String, id: Long): Record =
        records[id]?.takeIf { it.userId == user.id && it.kind == kind } ?: fail(NOT_FOUND_CODE, "记录不存在")

    /** A record answers 10 on its first poll and 20, with its files, from the next read on. */
    private fun getRecord(user: User, kind: String, id: Long): Any {
        val r = ownRecord(user, kind, id)
        if (r.status == STATUS_RUNNING) {
            if (r.polls >= 1) finish(r) else r.polls++
        }
        return recordJson(r)
    }

    private fun recordPage(user: User, kind: String, q: Map<String, String>): Any {
        settle(user)
        val mine = records.values.filter { it.userId == user.id && it.kind == kind }.sortedByDescending { it.id }
        return mapOf("list" to page(mine, q).map(::recordJson), "total" to mine.size.toLong())
    }

    private fun deleteRecord(user: User, kind: String, id: Long): Boolean {
        records.remove(ownRecord(user, kind, id).id)
        return true
    }

    /** Finishes every record of the user that has been polled at least once. */
    private fun settle(user: User) {
        records.values.filter { it.userId == user.id && it.status == STATUS_RUNNING && it.polls >= 1 }.forEach(::finish)
    }

    /** The stand-in for the generation models: files computed from the request. */
    private fun finish(r: Record) {
        val prompt = r.req.str("prompt").orEmpty()
        val ratio = r.req.str("ratio") ?: "1:1"
        val message = r.assistantMessageId?.let { messages[it] }
        when (r.kind) {
            "image" -> {
                val (w, h) = StubMedia.ratioSize(ratio)
                val url = storeFile("image-${r.id}.png", StubMedia.png(prompt, w, h, bytesOf(r.req.str("referImageUrl"))))
                r.urls["picUrl"] = url
                message?.content = "已根据「$prompt」生成图片（$ratio，$w×$h）。"
                message?.attachmentUrls = listOf(url)
            }
            "video" -> {
                val seconds = r.req.int("duration") ?: 5
                val resolution = r.req.str("resolution") ?: "720p"
                val (w, h) = StubMedia.ratioSize(ratio, 320)
                val url = storeFile("video-${r.id}.mp4", StubMedia.videoPlaceholder("$prompt | $ratio | ${seconds}s | $resolution"))
                r.urls["videoUrl"] = url
                r.urls["coverUrl"] = storeFile("video-${r.id}-cover.png", StubMedia.png(prompt, w, h, bytesOf(r.req.str("firstFrameUrl"))))
                message?.content = "视频已生成：「$prompt」（$ratio，$seconds 秒，$resolution）。"
                message?.attachmentUrls = listOf(url)
            }
            "music" -> {
                val url = storeFile("song-${r.id}.wav", StubMedia.wav(prompt, r.variant))
                r.urls["audioUrl"] = url
                r.urls["imageUrl"] = storeFile("song-${r.id}-cover.png", StubMedia.png(r.title.orEmpty(), 256, 256))
                if (message != null) {
                    message.attachmentUrls = message.attachmentUrls + url
                    val titles = records.values.filter { it.assistantMessageId == message.id && it.urls["audioUrl"] != null }
                    message.content = "已为你创作 ${titles.size} 首歌曲：" + titles.joinToString("、") { "「${it.title}」" }
                }
            }
        }
        r.status = STATUS_DONE
        r.finishTime = now()
    }

    private fun recordJson(r: Record): Map<String, Any?> {
        val req = r.req
        return when (r.kind) {
            "image" -> {
                val (w, h) = StubMedia.ratioSize(req.str("ratio") ?: "1:1")
                mapOf(
                    "id" to r.id, "prompt" to req.str("prompt"), "width" to w, "height" to h, "status" to r.status,
                    "picUrl" to r.urls["picUrl"], "errorMessage" to null, "finishTime" to r.finishTime, "createTime" to r.createTime,
                )
            }
            "video" -> mapOf(
                "id" to r.id, "prompt" to req.str("prompt"), "mode" to (req.str("mode") ?: "frame"), "status" to r.status,
                "videoUrl" to r.urls["videoUrl"], "coverUrl" to r.urls["coverUrl"], "ratio" to (req.str("ratio") ?: "16:9"),
                "duration" to (req.int("duration") ?: 5), "resolution" to (req.str("resolution") ?: "720p"),
                "errorMessage" to null, "finishTime" to r.finishTime, "createTime" to r.createTime,
            )
            else -> {
                val prompt = req.str("prompt").orEmpty()
                val mode = req.int("generateMode") ?: 1
                val lyric = when {
                    req.bool("makeInstrumental") == true -> "[纯音乐]"
                    mode == 2 -> prompt
                    else -> "[主歌]\n$prompt\n[副歌]\n${r.title}"
                }
                mapOf(
                    "id" to r.id, "title" to r.title, "lyric" to lyric, "imageUrl" to r.urls["imageUrl"],
                    "audioUrl" to r.urls["audioUrl"], "videoUrl" to null, "status" to r.status, "generateMode" to mode,
                    "description" to prompt, "tags" to req.strList("tags"),
                    "duration" to if (r.status == STATUS_DONE) StubMedia.SONG_SECONDS else null,
                    "errorMessage" to null, "createTime" to r.createTime,
                )
            }
        }
    }
}
