/*
 * Client for the app's HTTP API, covering sign-in and profile, the remote chat list and detail,
 * VPS control, upload ingest and a streamed chat reply. Every call reads the base URL and tokens
 * from the SessionStore at request time, so a change in the store applies from the next call.
 * Suspend methods run blocking OkHttp calls on Dispatchers.IO, check the status code, then parse
 * with one shared Gson. The chat stream uses its own client with no read timeout. It keeps its
 * live Call in an AtomicReference, so cancelChatStream can abort it from elsewhere.
 */
package ru.bririnix.android.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds two OkHttp clients and a Gson instance for its lifetime, so one instance should be reused
 * rather than built per request.
 */
class JarvisApi(internal val store: SessionStore) {

    /**
     * Internal so module code given this instance, as ingestUploadFiles is below, can reach the
     * same Gson and baseClient.
     */
    internal val gson = Gson()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Used for every request except the chat stream; a reply slower than 60 seconds between reads
     * fails with an IOException.
     */
    internal val baseClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().build()) }
        .build()

    /**
     * A read timeout of 0 disables it, so an event stream that stays quiet between events is not
     * cut off; it ends only when the server closes it or the call is cancelled.
     */
    private val streamClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * Holds the stream call most recently started by chatStream, or null; awaitClose clears it
     * only while it still holds that same call, so a newer stream's entry survives.
     */
    private val activeStreamCall = AtomicReference<Call?>(null)

    /** Отменить текущий вызов стрима чата. */
    fun cancelChatStream() {
        // getAndSet takes the call and clears the slot in one atomic step, so two concurrent
        // cancels cancel it once; with no stream it does nothing.
        activeStreamCall.getAndSet(null)?.cancel()
    }

    /**
     * Throws IllegalArgumentException when the stored URL is blank or OkHttp cannot parse it as an
     * http or https URL; callers append API paths directly to the returned string.
     */
    private fun requireBase(): String {
        val b = store.getBaseUrl()
        require(b.isNotBlank()) { "Base URL" }
        require(b.toHttpUrlOrNull() != null) { "Bad URL" }
        return b
    }

    /**
     * Any body whose first non-space character is "<" counts as HTML, so "  <!DOCTYPE html>" fails
     * here even though the doctype check is lowercase; an empty or whitespace-only body throws
     * emptyMessage instead. The untrimmed text is returned.
     */
    private fun ensureJsonBody(raw: String, emptyMessage: String): String {
        val trimmed = raw.trimStart()
        if (trimmed.startsWith("<!doctype") || trimmed.startsWith("<html") || trimmed.startsWith("<")) {
            throw IllegalStateException("Сервер вернул HTML вместо JSON. Проверьте маршрутизацию API на chat.example")
        }
        if (trimmed.isBlank()) {
            throw IllegalStateException(emptyMessage)
        }
        return raw
    }

    /**
     * Built from AuthResponse after a successful sign-in or registration.
     */
    data class LoginResult(
        val accessToken: String,
        val username: String,
        val email: String,
        val userId: String,
    )

    /**
     * Email and password are sent exactly as given, with no trimming.
     */
    suspend fun login(email: String, password: String): LoginResult {
        val payload = gson.toJson(mapOf("email" to email, "password" to password))
        return authPost("/api/auth/login", payload)
    }

    /**
     * Email and username are trimmed but the password is not, so its leading or trailing spaces
     * reach the server.
     */
    suspend fun register(email: String, username: String, password: String): LoginResult {
        val payload = gson.toJson(
            mapOf(
                "email" to email.trim(),
                "username" to username.trim(),
                "password" to password,
            ),
        )
        return authPost("/api/auth/register", payload)
    }

    suspend fun googleLogin(idToken: String): LoginResult {
        val payload = gson.toJson(mapOf("id_token" to idToken))
        return authPost("/api/auth/google", payload)
    }

    /**
     * Shared by the three sign-in routes: any non-2xx status throws IllegalStateException with the
     * code and the first 240 characters of the body; a 2xx body goes through ensureJsonBody and is
     * mapped field by field into LoginResult.
     */
    private suspend fun authPost(path: String, jsonPayload: String): LoginResult = withContext(Dispatchers.IO) {
        val base = requireBase()
        val req =
            Request.Builder()
                .url(base + path)
                .post(jsonPayload.toRequestBody(jsonMedia))
                .build()
        // use closes the response even when error or parsing throws.
        baseClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("HTTP ${resp.code}: ${raw.take(240)}")
            val data = gson.fromJson(ensureJsonBody(raw, "Empty auth response"), AuthResponse::class.java)
            LoginResult(
                accessToken = data.accessToken,
                username = data.username,
                email = data.email,
                userId = data.userId,
            )
        }
    }

    data class UserMe(
        @SerializedName("user_id") val userId: String,
        val username: String,
        val email: String,
        val tariff: String,
        @SerializedName("tokens_used") val tokensUsed: Int,
        @SerializedName("tokens_limit") val tokensLimit: Int,
    )

    /**
     * Sends the stored access token as a Bearer header; a failure message carries only the status
     * code, not the body.
     */
    suspend fun me(): UserMe = withContext(Dispatchers.IO) {
        val base = requireBase()
        val req = Request.Builder().url("$base/api/auth/me").get().header(
            "Authorization",
            "Bearer ${store.getAccessToken()}",
        ).build()
        baseClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            gson.fromJson(ensureJsonBody(raw, "Empty profile response"), UserMe::class.java)
        }
    }

    /**
     * SerializedName maps the server's snake_case keys; username and email need none.
     */
    private data class AuthResponse(
        @SerializedName("access_token") val accessToken: String,
        val username: String,
        val email: String,
        @SerializedName("user_id") val userId: String,
    )

    data class RemoteChatSummary(
        val id: String,
        val title: String,
        val updatedAt: Long,
        val pinned: Boolean,
        val runtimeType: String,
        val runtimeId: String?,
        val storageLocation: String,
        val clientKind: String,
    )

    data class RemoteChatMessage(
        val id: String,
        val role: String,
        val content: String,
        val createdAt: Long,
        val replyToId: String? = null,
    )

    data class RemoteChatDetail(
        val id: String,
        val title: String,
        val updatedAt: Long,
        val pinned: Boolean,
        val runtimeType: String,
        val runtimeId: String?,
        val storageLocation: String,
        val clientKind: String,
        val messages: List<RemoteChatMessage>,
    )

    /**
     * Values below 10_000_000_000 are taken as seconds and scaled, so 1700000000 becomes
     * 1700000000000 while 1700000000000 is kept. A numeric string is treated the same way. A
     * missing or JSON-null element, a non-number string such as "1.5e9", or a non-primitive falls
     * back to the current time.
     */
    private fun parseEpochMillis(element: JsonElement?): Long {
        if (element == null || element.isJsonNull) return System.currentTimeMillis()
        return runCatching {
            val p = element.asJsonPrimitive
            if (p.isNumber) {
                val n = p.asLong
                if (n < 10_000_000_000L) n * 1000L else n
            } else {
                p.asString.toLongOrNull()?.let { n ->
                    if (n < 10_000_000_000L) n * 1000L else n
                } ?: System.currentTimeMillis()
            }
        }.getOrElse { System.currentTimeMillis() }
    }

    /**
     * A non-blank service token takes precedence over the user's access token, and the user id
     * header is sent only alongside it; both values are trimmed, so whitespace-only counts as
     * absent.
     */
    private fun applyVpsAuth(builder: Request.Builder): Request.Builder {
        val service = store.getVpsServiceToken().trim()
        if (service.isNotEmpty()) {
            builder.header("Authorization", "Bearer $service")
            val userHeader = store.getVpsUserHeaderValue().trim()
            if (userHeader.isNotEmpty()) builder.header("X-OpenWebUI-User-Id", userHeader)
        } else {
            builder.header("Authorization", "Bearer ${store.getAccessToken()}")
        }
        return builder
    }

    /**
     * Entries with a missing or blank id are dropped, and absent fields take the defaults shown. A
     * body of literal "null" passes ensureJsonBody, parses to null and yields an empty list.
     */
    suspend fun listRemoteChats(): List<RemoteChatSummary> = withContext(Dispatchers.IO) {
        val base = requireBase()
        val req = Request.Builder().url("$base/api/chats").get()
            .header("Authorization", "Bearer ${store.getAccessToken()}")
            .build()
        baseClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Chats ${resp.code}: ${raw.take(200)}")
            val arr = gson.fromJson(ensureJsonBody(raw, "Empty chats response"), JsonArray::class.java)
            arr?.mapNotNull { el ->
                val o = el?.asJsonObject ?: return@mapNotNull null
                val id = o.get("id")?.asString.orEmpty()
                if (id.isBlank()) return@mapNotNull null
                RemoteChatSummary(
                    id = id,
                    title = o.get("title")?.asString?.takeIf { it.isNotBlank() } ?: "Чат",
                    updatedAt = parseEpochMillis(o.get("updated_at")),
                    pinned = o.get("pinned")?.asBoolean ?: false,
                    runtimeType = o.get("runtime_type")?.asString ?: "sandbox",
                    runtimeId = o.get("runtime_id")?.takeUnless { it.isJsonNull }?.asString,
                    storageLocation = o.get("storage_location")?.asString ?: "server_db",
                    clientKind = o.get("client_kind")?.asString ?: "unknown",
                )
            }.orEmpty()
        }
    }

    /**
     * The id is inserted into the path as given. The reply may wrap the chat in a "chat" object or
     * be flat, so chatObj falls back to root when "chat" is absent.
     */
    suspend fun getRemoteChat(id: String): RemoteChatDetail = withContext(Dispatchers.IO) {
        val base = requireBase()
        val req = Request.Builder().url("$base/api/chats/$id").get()
            .header("Authorization", "Bearer ${store.getAccessToken()}")
            .build()
        baseClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Chat ${resp.code}: ${raw.take(200)}")
            val root = gson.fromJson(ensureJsonBody(raw, "Empty chat response"), JsonObject::class.java)
            val chatObj = root.getAsJsonObject("chat") ?: root
            val history = chatObj.getAsJsonObject("history")
            val messagesMap = history?.getAsJsonObject("messages")
            // Messages come from the values of history.messages. Map order does not matter because
            // they are sorted by createdAt afterwards; one without a timestamp gets the current
            // time and so sorts near the end.
            val messages = messagesMap?.entrySet()
                ?.mapNotNull { (_, v) ->
                    val o = v?.asJsonObject ?: return@mapNotNull null
                    val mid = o.get("id")?.asString.orEmpty()
                    if (mid.isBlank()) return@mapNotNull null
                    RemoteChatMessage(
                        id = mid,
                        role = o.get("role")?.asString ?: "assistant",
                        content = o.get("content")?.asString ?: "",
                        createdAt = parseEpochMillis(o.get("timestamp")),
                        replyToId = o.get("parentId")?.takeUnless { it.isJsonNull }?.asString,
                    )
                }
                ?.sortedBy { it.createdAt }
                .orEmpty()
            // The top-level fields are read from root, not chatObj. The title tries the inner
            // chat, then root, then "Чат"; the id falls back to the requested one.
            RemoteChatDetail(
                id = root.get("id")?.asString ?: id,
                title = chatObj.get("title")?.asString?.takeIf { it.isNotBlank() }
                    ?: root.get("title")?.asString?.takeIf { it.isNotBlank() }
                    ?: "Чат",
                updatedAt = parseEpochMillis(root.get("updated_at")),
                pinned = root.get("pinned")?.asBoolean ?: false,
                runtimeType = root.get("runtime_type")?.asString ?: "sandbox",
                runtimeId = root.get("runtime_id")?.takeUnless { it.isJsonNull }?.asString,
                storageLocation = root.get("storage_location")?.asString ?: "server_db",
                clientKind = root.get("client_kind")?.asString ?: "unknown",
                messages = messages,
            )
        }
    }

    /**
     * requireBase runs while the request is built, before vpsJson switches to the IO dispatcher.
     */
    suspend fun vpsStatus(): JsonObject = vpsJson(
        applyVpsAuth(
            Request.Builder().url("${requireBase()}/api/v1/vps/status").get(),
        ).build(),
    )

    /**
     * A blank password or key is stored as null, so the server sees it as not given rather than as
     * an empty string.
     */
    suspend fun vpsConnect(host: String, user: String, password: String?, key: String?): JsonObject {
        val base = requireBase()
        val bodyJson =
            gson.toJson(
                buildMap<String, String?> {
                    put("host", host)
                    put("user", user)
                    put("password", password?.takeIf { it.isNotBlank() })
                    put("key", key?.takeIf { it.isNotBlank() })
                },
            )
        val req =
            applyVpsAuth(Request.Builder().url("$base/api/v1/vps/connect"))
                .post(bodyJson.toRequestBody(jsonMedia))
                .build()
        return vpsJson(req)
    }

    /**
     * Sends an empty JSON object as the POST body.
     */
    suspend fun vpsDisconnect(): JsonObject {
        val base = requireBase()
        return vpsJson(
            applyVpsAuth(
                Request.Builder().url("$base/api/v1/vps/disconnect")
                    .post("{}".toRequestBody(jsonMedia)),
            ).build(),
        )
    }

    /**
     * Non-2xx throws with "VPS", the code and up to 200 characters of body; unlike the other
     * calls, a 2xx body goes to Gson without the ensureJsonBody check.
     */
    private suspend fun vpsJson(request: Request): JsonObject = withContext(Dispatchers.IO) {
        baseClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("VPS ${resp.code}: ${raw.take(200)}")
            gson.fromJson(raw, JsonObject::class.java)
        }
    }

    data class IngestedUploadFile(
        @SerializedName("name") val name: String,
        @SerializedName("media_type") val mediaType: String,
        @SerializedName("kind") val kind: String,
        @SerializedName("markdown") val markdown: String,
        @SerializedName("excerpt") val excerpt: String,
        @SerializedName("characters") val characters: Int,
        @SerializedName("truncated") val truncated: Boolean,
    )

    data class IngestUploadsResult(
        @SerializedName("success") val success: Boolean,
        @SerializedName("appendix_markdown") val appendixMarkdown: String,
        @SerializedName("files") val files: List<IngestedUploadFile>,
    )

    /**
     * bytes is a ByteArray, and Kotlin's generated equals compares arrays by reference, so two
     * payloads with equal content are not equal.
     */
    data class UploadPayload(
        val name: String,
        val mimeType: String?,
        val bytes: ByteArray,
    )

    /**
     * Runs the upload helper on the IO dispatcher and passes this instance so it can reuse the
     * client state.
     */
    suspend fun ingestUploads(files: List<UploadPayload>): IngestUploadsResult = withContext(Dispatchers.IO) {
        ingestUploadFiles(files, this@JarvisApi)
    }

    /**
     * POST /api/v1/chat/stream — SSE-стрим ответа.
     */
    fun chatStream(
        message: String,
        sessionId: String,
        reasoning: String,
        model: String,
        temperature: Float,
        clientContext: String? = null,
        runtimeType: String? = null,
        runtimeId: String? = null,
        storageLocation: String? = null,
        clientKind: String? = null,
    ): Flow<SseEvent> = callbackFlow {
        // callbackFlow is cold: nothing is sent until collection, each collector issues its own
        // request, and a bad base URL fails the flow at that point rather than when chatStream is
        // called.
        val base = requireBase()
        val token = store.getAccessToken()
        val payload =
            gson.toJson(
                buildMap<String, Any> {
                    put("message", message)
                    put("session_id", sessionId)
                    put("reasoning", reasoning)
                    put("model", model)
                    put("temperature", temperature)
                    clientContext?.takeIf { it.isNotBlank() }?.let { put("client_context", it) }
                    runtimeType?.takeIf { it.isNotBlank() }?.let { put("runtime_type", it) }
                    runtimeId?.takeIf { it.isNotBlank() }?.let { put("runtime_id", it) }
                    storageLocation?.takeIf { it.isNotBlank() }?.let { put("storage_location", it) }
                    clientKind?.takeIf { it.isNotBlank() }?.let { put("client_kind", it) }
                },
            )
        val req =
            Request.Builder()
                .url("$base/api/v1/chat/stream")
                .post(payload.toRequestBody(jsonMedia))
                .header("Authorization", "Bearer $token")
                .header("Accept", "text/event-stream")
                .build()

        val call = streamClient.newCall(req)
        // Replaces any earlier stream call reference without cancelling that call.
        activeStreamCall.set(call)

        // execute blocks until the body ends, so reading runs in a child coroutine on IO while
        // awaitClose keeps the producer open.
        val reader = launch(Dispatchers.IO) {
            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        send(
                            SseEvent(
                                event = "error",
                                json = gson.toJson(mapOf("message" to "HTTP ${resp.code}")),
                            ),
                        )
                        return@launch
                    }
                    val source = resp.body?.source() ?: return@launch
                    // Holds the payload of the current "data: " line. Other SSE lines, including
                    // "event:" and blank separators, are ignored, so the event name comes from the
                    // payload's own "event" field.
                    val env = StringBuilder()
                    while (isActive && !source.exhausted()) {
                        val line = source.readUtf8Line() ?: break
                        // Only the exact prefix "data: " with a space matches; "data:x" is
                        // skipped.
                        if (line.startsWith("data: ")) {
                            env.append(line.substring(6))
                            val raw = env.toString()
                            if (raw.isNotBlank() && raw != "[DONE]") {
                                try {
                                    // For data: {"event":"token","json":"{\"t\":1}"} this sends
                                    // event "token" with json {"t":1}. Without "json" the whole
                                    // payload is sent. A payload that is not a JSON object, or
                                    // whose "json" is not a string, makes asString or fromJson
                                    // throw and is sent raw as "message".
                                    val o = gson.fromJson(raw, JsonObject::class.java)
                                    val ev = o.get("event")?.asString?.takeIf { it.isNotBlank() } ?: "message"
                                    val inner =
                                        if (o.has("json")) o.get("json")?.asString ?: raw else raw
                                    send(SseEvent(event = ev, json = inner))
                                } catch (_: Exception) {
                                    send(SseEvent(event = "message", json = raw))
                                }
                                env.clear()
                            }
                        }
                    }
                }
            } catch (e: java.io.IOException) {
                // A call cancelled by cancelChatStream ends quietly; a network failure is reported.
                if (!call.isCanceled()) {
                    send(
                        SseEvent(
                            event = "error",
                            json = gson.toJson(mapOf("message" to (e.message ?: e.toString()))),
                        ),
                    )
                }
            } finally {
                // The reader is done, so the flow ends for the collector.
                close()
            }
        }
        // Runs when the collector stops or the channel is closed. It stops the reader and the HTTP
        // call, then clears activeStreamCall only if it still points at this call.
        awaitClose {
            reader.cancel()
            call.cancel()
            activeStreamCall.compareAndSet(call, null)
        }
    }
}
