/*
 * Drives the chat screen from ChatRepository. Sessions and the selected session's messages are
 * eager StateFlows, and the selected id decides which message flow is read. On creation the view
 * model merges the server's chat list into local storage, and selecting a session fetches its
 * messages only when none are stored. send stores the user message, then streams the reply and
 * rewrites one assistant row as text arrives, with streaming and error exposed for the UI.
 */
package ru.bririnix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.bririnix.android.data.AppPreferences
import ru.bririnix.android.data.ChatRepository
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.db.ChatMessageEntity
import ru.bririnix.android.db.ChatSessionEntity

@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    private val repo: ChatRepository,
    private val api: JarvisApi,
    private val prefs: AppPreferences,
) : ViewModel() {

    val sessions: StateFlow<List<ChatSessionEntity>> =
        repo.sessions().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _sessionId = MutableStateFlow<String?>(null)
    val sessionId: StateFlow<String?> = _sessionId.asStateFlow()

    /**
     * flatMapLatest cancels the previous session's flow on each change, so an old session's query
     * cannot replace the new one's list; a null id shows an empty list.
     */
    val messages: StateFlow<List<ChatMessageEntity>> = _sessionId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else repo.messages(id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _streaming = MutableStateFlow(false)
    val streaming: StateFlow<Boolean> = _streaming.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var streamJob: Job? = null

    init {
        // The server's chats join the drawer; a chat already stored keeps its local title and pin.
        viewModelScope.launch {
            runCatching { api.listRemoteChats() }
                .onSuccess { remote ->
                    repo.saveSessions(
                        remote.map { ChatSessionEntity(it.id, it.title, it.pinned, it.updatedAt) },
                        keepExisting = true,
                    )
                }
                .onFailure { _error.value = it.message }
        }
    }

    fun clearError() {
        _error.value = null
    }

    /** A session with no local messages is loaded from the server. */
    fun selectSession(id: String) {
        _sessionId.value = id
        viewModelScope.launch {
            // Any stored message means the session counts as loaded, so it is not fetched from the
            // server again.
            if (repo.hasMessages(id)) return@launch
            runCatching { api.getRemoteChat(id) }
                .onSuccess { chat ->
                    repo.saveMessages(
                        chat.messages.map { ChatMessageEntity(it.id, id, it.role, it.content, it.createdAt) },
                    )
                }
                .onFailure { _error.value = it.message }
        }
    }

    fun newChat() {
        _sessionId.value = null
    }

    fun renameSession(id: String, title: String) = update(id) { it.copy(title = title) }

    fun pinSession(id: String, pinned: Boolean) = update(id) { it.copy(pinned = pinned) }

    private fun update(id: String, change: (ChatSessionEntity) -> ChatSessionEntity) {
        // Looks up the in-memory list, so an id the sessions flow has not yet emitted is ignored
        // without error.
        val session = sessions.value.firstOrNull { it.id == id } ?: return
        viewModelScope.launch { repo.saveSessions(listOf(change(session))) }
    }

    fun deleteSession(id: String) {
        // The selection is cleared first so the message flow switches away before the rows are
        // deleted.
        if (_sessionId.value == id) _sessionId.value = null
        viewModelScope.launch { repo.deleteSession(id) }
    }

    /**
     * Stores the user's message, then the reply as it streams in; the first message of a new chat
     * opens a session titled after it.
     */
    fun send(text: String) {
        val message = text.trim()
        // Only one reply streams at a time, so a send during streaming is dropped, as is blank
        // text.
        if (message.isEmpty() || _streaming.value) return
        // A new chat gets a random id, which becomes the selection at once so the messages flow
        // follows the new session.
        val sid = _sessionId.value ?: UUID.randomUUID().toString().also { _sessionId.value = it }
        _streaming.value = true
        streamJob = viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                val session = sessions.value.firstOrNull { it.id == sid }
                // An existing session only gets a new updatedAt and keeps its title and pin. A new
                // one is titled with the first 40 characters of the message, so a 100-character
                // message keeps characters 0 to 39.
                val saved = session?.copy(updatedAt = now) ?: ChatSessionEntity(sid, message.take(40), false, now)
                repo.saveSessions(listOf(saved))
                repo.saveMessages(listOf(ChatMessageEntity(UUID.randomUUID().toString(), sid, "user", message, now)))
                // Timestamped one millisecond after the user message, so ordering by created_at
                // places the reply after it.
                val reply = ChatMessageEntity(UUID.randomUUID().toString(), sid, "assistant", "", now + 1)
                val content = StringBuilder()
                api.chatStream(message, sid, "auto", prefs.modelName.first(), prefs.temperature.first())
                    .collect { ev ->
                        val payload = runCatching { JsonParser.parseString(ev.json).asJsonObject }.getOrNull()
                        // Only delta and error events are handled; other event names are ignored.
                        // An error whose payload has no string message field, or is not a JSON
                        // object, shows the raw payload.
                        when (ev.event) {
                            "delta" -> {
                                content.append(payload.text("content"))
                                // Every delta saves the same reply id with replace-on-conflict, so
                                // one row holds the full text so far instead of one row per chunk.
                                repo.saveMessages(listOf(reply.copy(content = content.toString())))
                            }
                            "error" -> _error.value = payload.text("message").ifEmpty { ev.json }
                        }
                    }
            } catch (e: CancellationException) {
                // Rethrown so that stop() and clearing the ViewModel still cancel the coroutine
                // rather than showing the cancellation as an error.
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                // Runs after success, error or cancellation, so the send button returns in every
                // case.
                _streaming.value = false
            }
        }
    }

    fun stop() {
        api.cancelChatStream()
        streamJob?.cancel()
    }

    /**
     * A null object, a missing field or a non-primitive value all give an empty string, so a
     * malformed delta appends nothing.
     */
    private fun JsonObject?.text(name: String): String =
        this?.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
