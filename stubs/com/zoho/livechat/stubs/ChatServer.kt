// Stand-in for the chat service's server (which cannot be had), used by tests and the start command.
package com.zoho.livechat.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** In-memory chat server on 127.0.0.1 speaking the SDK's HTTP+JSON API; all answers come from what it was sent. */
class ChatServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().serializeNulls().create()

    /** Chats by convID; also the lock every handler holds. */
    val conversations: MutableMap<String, JsonObject> = Collections.synchronizedMap(LinkedHashMap())
    val settings: JsonObject = JsonParser.parseString(
        """{"fileSharingEnabled":true,"voiceMessageEnabled":true,"multipleChatRestricted":false,
           "messageActions":{"Copy":true,"Reply":true,"Edit":true,"Delete":true,"Retry":true},
           "feedbackExpiryMinutes":1440,"departments":[{"id":"d1","name":"Sales"}],"appId":"app-1"}"""
    ).asJsonObject

    private val transcripts = HashMap<String, MutableList<JsonObject>>()
    private val storedFiles = LinkedHashMap<String, ByteArray>()
    private val storedTriggers = ArrayList<JsonObject>()
    private val storedDebugInfo = ArrayList<JsonObject>()
    private val storedEvents = ArrayList<JsonObject>()
    private var chatCount = 0

    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val files: Map<String, ByteArray> get() = locked { storedFiles.toMap() }
    val triggers: List<JsonObject> get() = locked { storedTriggers.toList() }
    val debugInfo: List<JsonObject> get() = locked { storedDebugInfo.toList() }
    val events: List<JsonObject> get() = locked { storedEvents.toList() }
    fun messages(chid: String): List<JsonObject> = locked { transcripts[chid].orEmpty().toList() }

    fun start(): ChatServer = apply {
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    override fun close() {
        http.stop(0)
        executor?.shutdownNow()
    }

    private class HttpError(val status: Int, val code: Int, message: String) : Exception(message)

    private fun fail(status: Int, message: String, code: Int = status): Nothing = throw HttpError(status, code, message)

    private inline fun <T> locked(block: () -> T): T = synchronized(conversations, block)

    private fun handle(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path.trim('/').split('/')
        val (status, body) = try {
            locked {
                when (val answer = route(exchange.requestMethod, path, raw)) {
                    is ByteArray -> 200 to answer
                    else -> 200 to gson.toJson(answer as JsonElement).toByteArray()
                }
            }
        } catch (e: Exception) {
            val error = e as? HttpError ?: if (e is JsonParseException || e is IllegalStateException || e is UnsupportedOperationException)
                HttpError(400, 400, "Malformed request: ${e.message}") else HttpError(500, 500, e.toString())
            val json = JsonObject().apply { addProperty("code", error.code); addProperty("message", error.message) }
            error.status to gson.toJson(json).toByteArray()
        }
        val binary = status == 200 && path.firstOrNull() == "files"
        exchange.responseHeaders.add("Content-Type", if (binary) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun route(method: String, p: List<String>, raw: ByteArray): Any {
        val body by lazy { if (raw.isEmpty()) JsonObject() else JsonParser.parseString(String(raw)).asJsonObject }
        fun at(vararg parts: String, m: String) = method == m && p.size == parts.size &&
            parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        return when {
            at("settings", m = "GET") -> settings
            at("conversations", m = "POST") -> createConversation(body)
            at("conversations", "*", m = "GET") -> chatByConvId(p[1])
            at("conversations", "*", m = "PUT") -> chatByConvId(p[1]).also { chat ->
                body.entrySet().filter { it.key in CHAT_FIELDS }.forEach { chat.add(it.key, it.value) }
            }
            at("conversations", "*", "missed", m = "POST") -> missed(p[1], body)
            at("conversations", "*", "join", m = "POST") -> chatByConvId(p[1]).apply { addProperty("joined", true) }
            at("conversations", "*", "messages", "*", m = "DELETE") -> {
                val list = transcripts[chatByConvId(p[1]).str("chid")]
                if (list == null || !list.removeIf { it.str("uniqueID") == p[3] }) fail(404, "Message not found")
                JsonObject()
            }
            at("chats", "*", "messages", m = "GET") -> JsonObject().apply {
                chatByChid(p[1])
                add("messages", JsonArray().apply { transcripts[p[1]].orEmpty().forEach { add(it) } })
                addProperty("isAllMessagesReceivedFromTop", true)
            }
            at("chats", "*", "messages", m = "POST") -> sendMessage(chatByChid(p[1]), body)
            at("chats", "*", "open", m = "POST") -> open(chatByChid(p[1]), body)
            at("chats", "*", "files", m = "POST") -> {
                chatByChid(p[1])
                val path = "/files/${storedFiles.size + 1}"
                storedFiles[path] = raw
                JsonObject().apply { addProperty("url", path); addProperty("size", raw.size) }
            }
            at("files", "*", m = "GET") -> storedFiles["/files/${p[1]}"] ?: fail(404, "File not found")
            at("chats", "*", "messages", "*", "read", m = "POST") -> {
                chatByChid(p[1])
                val message = transcripts[p[1]]?.find { it.str("uniqueID") == p[3] } ?: fail(404, "Message not found")
                message.addProperty("isRead", true)
                JsonObject()
            }
            at("triggers", m = "POST") -> body.deepCopy().apply { addProperty("triggered", true) }.also { storedTriggers += it }
            at("debug-info", m = "POST") -> JsonObject().also { storedDebugInfo += body }
            at("events", m = "POST") -> JsonObject().also { storedEvents += body }
            else -> fail(404, "No route for $method /${p.joinToString("/")}")
        }
    }

    private fun createConversation(body: JsonObject): JsonObject {
        val convId = body.str("acknowledgementKey") ?: fail(400, "acknowledgementKey is required")
        conversations[convId]?.let { return it }
        val department = departmentName(body.str("departmentId"))
        chatCount++
        return JsonObject().apply {
            addProperty("convID", convId)
            addProperty("chid", "chat_$chatCount")
            addProperty("visitorid", "visitor_$chatCount")
            add("rchatid", JsonNull.INSTANCE)
            addProperty("status", 2)
            addProperty("departmentName", department)
            addProperty("showQueue", false)
            addProperty("unreadCount", 0)
            addProperty("joined", false)
        }.also { conversations[convId] = it }
    }

    private fun missed(convId: String, body: JsonObject): JsonObject {
        departmentName(body.str("departmentId"))
        val existing = conversations[convId]
        val chat = existing ?: createConversation(body.deepCopy().apply { addProperty("acknowledgementKey", convId) })
        val message = body.get("message")
        if (existing == null && message != null && !message.isJsonNull && !(message.isJsonPrimitive && message.asString.isBlank())) {
            val first = if (message.isJsonObject) message.asJsonObject.deepCopy()
            else textMessage(chat, "m_${chat.str("chid")}", message.asString)
            if (first.str("uniqueID") == null) first.addProperty("uniqueID", "m_${chat.str("chid")}")
            store(chat, first)
        }
        return JsonObject().apply { addProperty("isConversationStarted", existing == null); addProperty("chatId", chat.str("chid")) }
    }

    private fun sendMessage(chat: JsonObject, body: JsonObject): JsonObject {
        val message = body.getAsJsonObject("message")?.deepCopy() ?: fail(400, "message is required")
        val stored = transcripts[chat.str("chid")].orEmpty()
        if (body.bool("isEditMode")) {
            val target = stored.find { it.str("uniqueID") == message.str("repliedMessageId") } ?: fail(404, "Message not found")
            return target.apply { add("content", message.get("content")) }
        }
        message.str("uniqueID") ?: fail(400, "uniqueID is required")
        if (body.bool("isReplyMode")) {
            stored.find { it.str("uniqueID") == message.str("repliedMessageId") }
                ?.let { message.add("rmd", it.deepCopy().apply { remove("rmd") }) }
        }
        return store(chat, message)
    }

    private fun open(chat: JsonObject, body: JsonObject): JsonObject {
        val content = body.str("content")
        if (content.isNullOrBlank()) fail(400, "Empty message", 1005)
        val messageId = body.str("messageId") ?: fail(400, "messageId is required")
        body.str("visitorId")?.let { chat.addProperty("visitorid", it) }
        chat.addProperty("rchatid", "r_${chat.str("chid")}")
        chat.addProperty("status", 2)
        val message = store(chat, textMessage(chat, messageId, content))
        return JsonObject().apply { add("chat", chat); add("message", message) }
    }

    private fun textMessage(chat: JsonObject, uniqueId: String, content: String) = JsonObject().apply {
        addProperty("id", uniqueId)
        addProperty("uniqueID", uniqueId)
        addProperty("content", content)
        addProperty("messageType", "Text")
        addProperty("sender", chat.str("visitorid"))
    }

    /** Stamps [message] as sent now and puts it into the chat's transcript, replacing one of the same uniqueID. */
    private fun store(chat: JsonObject, message: JsonObject): JsonObject {
        val chid = chat.str("chid")!!
        message.apply {
            if (str("id") == null) addProperty("id", str("uniqueID"))
            addProperty("chatId", chid)
            addProperty("conversationId", chat.str("convID"))
            addProperty("status", "Sent")
            addProperty("serverTime", System.currentTimeMillis())
        }
        val list = transcripts.getOrPut(chid) { ArrayList() }
        val index = list.indexOfFirst { it.str("uniqueID") == message.str("uniqueID") }
        if (index >= 0) list[index] = message else list += message
        return message
    }

    private fun departmentName(id: String?): String? {
        val departments = settings.getAsJsonArray("departments")?.map { it.asJsonObject }.orEmpty()
        val department = if (id == null) departments.firstOrNull() else departments.find { it.str("id") == id }
        if (id != null && department == null) fail(400, "Department not available", 1001)
        return department?.str("name")
    }

    private fun chatByConvId(convId: String) = conversations[convId] ?: fail(404, "Conversation not found")

    private fun chatByChid(chid: String) = conversations.values.find { it.str("chid") == chid } ?: fail(404, "Chat not found")

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.bool(key: String): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    private companion object {
        val CHAT_FIELDS = setOf("visitorid", "rchatid", "status", "departmentName", "showQueue", "unreadCount", "draft", "flowMessages")
    }
}
