/*
 * Creates the shared storage, API and preference objects once, all from the application context,
 * so they do not keep the activity alive.
 */
package ru.bririnix.android.di

import android.content.Context
import ru.bririnix.android.data.AppPreferences
import ru.bririnix.android.data.ChatRepository
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.data.SessionStore

/** Builds the app's shared objects once; MainActivity hands it to AppRoot. */
class AppContainer(context: Context) {
    private val app = context.applicationContext
    val session = SessionStore(app)
    /**
     * The API gets the same SessionStore instance built above.
     */
    val api = JarvisApi(session)
    val prefs = AppPreferences(app)
    val repo = ChatRepository(app)
}
