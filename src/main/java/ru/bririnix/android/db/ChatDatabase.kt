/*
 * Defines the SQLite schema behind ChatRepository and the row types it maps to. Sessions and
 * messages sit in separate tables, linked only by messages.session_id. An index on (session_id,
 * created_at) serves the per-session, time-ordered message query.
 */
package ru.bririnix.android.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * ChatRepository reads these rows back by column position, and pinned is stored as 0 or 1.
 */
data class ChatSessionEntity(
    val id: String,
    val title: String,
    val pinned: Boolean,
    val updatedAt: Long,
)

data class ChatMessageEntity(
    val id: String,
    val sessionId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
)

/** Chat sessions and their messages, on the framework's SQLite. */
class ChatDatabase(context: Context) : SQLiteOpenHelper(context, "chats.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sessions (id TEXT PRIMARY KEY, title TEXT NOT NULL, " +
                "pinned INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE messages (id TEXT PRIMARY KEY, session_id TEXT NOT NULL, role TEXT NOT NULL, " +
                "content TEXT NOT NULL, created_at INTEGER NOT NULL)",
        )
        db.execSQL("CREATE INDEX messages_session ON messages (session_id, created_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
