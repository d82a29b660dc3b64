/*
 * Keeps chat sessions and messages in a local SQLite database and exposes them as flows that run
 * their query again whenever a write touches their table. Each table has an integer counter held
 * in a StateFlow. Reads map that counter to a fresh query on the IO dispatcher. Every write runs
 * in one transaction and then increments the counter of each table it changed, so collectors see
 * the stored rows first and again after each committed write.
 */
package ru.bririnix.android.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.bririnix.android.db.ChatDatabase
import ru.bririnix.android.db.ChatMessageEntity
import ru.bririnix.android.db.ChatSessionEntity

/** Local chat storage. A write bumps the counter of each table it changes, so that table's flows read it again. */
class ChatRepository(val appContext: Context) {

    private val db = ChatDatabase(appContext)
    /**
     * Starts at 0 so that collecting sessions() runs its query once straight away; only the fact
     * that the value changes matters, not what it counts to.
     */
    private val sessionChanges = MutableStateFlow(0)
    private val messageChanges = MutableStateFlow(0)

    /** Pinned sessions first, then the most recently updated. */
    fun sessions(): Flow<List<ChatSessionEntity>> = sessionChanges.map {
        query("SELECT id, title, pinned, updated_at FROM sessions ORDER BY pinned DESC, updated_at DESC") { c ->
            ChatSessionEntity(c.getString(0), c.getString(1), c.getInt(2) != 0, c.getLong(3))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Messages come back oldest first by created_at, which the messages_session index covers
     * together with the session filter.
     */
    fun messages(sessionId: String): Flow<List<ChatMessageEntity>> = messageChanges.map {
        query(
            "SELECT id, session_id, role, content, created_at FROM messages WHERE session_id = ? ORDER BY created_at",
            sessionId,
        ) { c -> ChatMessageEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)) }
    }.flowOn(Dispatchers.IO)

    private fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
        db.readableDatabase.rawQuery(sql, args).use { c ->
            List(c.count) {
                // Advances the cursor once per element of a list sized from its row count, so row
                // always sees the matching row; use closes the cursor even if row throws.
                c.moveToNext()
                row(c)
            }
        }

    suspend fun hasMessages(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        // The row mapper ignores the cursor, because only whether any row came back matters, and
        // LIMIT 1 stops after the first.
        query("SELECT 1 FROM messages WHERE session_id = ? LIMIT 1", sessionId) {}.isNotEmpty()
    }

    /** Adds or replaces sessions; with [keepExisting] a session already stored is left as it is. */
    suspend fun saveSessions(sessions: List<ChatSessionEntity>, keepExisting: Boolean = false) = write(sessionChanges) { w ->
        val conflict = if (keepExisting) SQLiteDatabase.CONFLICT_IGNORE else SQLiteDatabase.CONFLICT_REPLACE
        sessions.forEach { s ->
            val values = ContentValues().apply {
                put("id", s.id)
                put("title", s.title)
                put("pinned", if (s.pinned) 1 else 0)
                put("updated_at", s.updatedAt)
            }
            w.insertWithOnConflict("sessions", null, values, conflict)
        }
    }

    suspend fun saveMessages(messages: List<ChatMessageEntity>) = write(messageChanges) { w ->
        messages.forEach { m ->
            val values = ContentValues().apply {
                put("id", m.id)
                put("session_id", m.sessionId)
                put("role", m.role)
                put("content", m.content)
                put("created_at", m.createdAt)
            }
            w.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Deletes the session's messages explicitly because the schema has no foreign key linking
     * them; both tables' flows then refresh.
     */
    suspend fun deleteSession(id: String) = write(sessionChanges, messageChanges) { w ->
        w.delete("messages", "session_id = ?", arrayOf(id))
        w.delete("sessions", "id = ?", arrayOf(id))
    }

    suspend fun clearAllTables() = write(sessionChanges, messageChanges) { w ->
        w.delete("messages", null, null)
        w.delete("sessions", null, null)
    }

    private suspend fun write(vararg changed: MutableStateFlow<Int>, block: (SQLiteDatabase) -> Unit) {
        withContext(Dispatchers.IO) {
            val w = db.writableDatabase
            // If block throws, the transaction ends without being marked successful, so all its
            // changes roll back and the exception skips the counter updates below.
            w.beginTransaction()
            try {
                block(w)
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        }
        // Runs only after the transaction has committed, so collectors query the committed data
        // again.
        changed.forEach { flow -> flow.update { it + 1 } }
    }
}
