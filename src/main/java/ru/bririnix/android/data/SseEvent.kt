package ru.bririnix.android.data

/** One event of the chat stream: its name and its JSON payload. */
data class SseEvent(val event: String, val json: String)
