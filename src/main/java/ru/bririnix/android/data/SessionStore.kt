/*
 * Persists the signed-in user's token and profile fields, plus the server base URL and VPS values,
 * in a private SharedPreferences file named session. save writes the login fields asynchronously
 * with apply. clear removes every session key and leaves the base URL in place.
 */
package ru.bririnix.android.data

import android.content.Context

/** The signed-in session and the server address, kept in SharedPreferences. */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** The base URL is a setting, not part of the session, so clear() keeps it. */
    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
    /**
     * Missing values read as empty strings rather than null, and AuthViewModel treats a blank
     * token as signed out.
     */
    fun getAccessToken(): String = prefs.getString(KEY_TOKEN, null).orEmpty()
    fun getVpsServiceToken(): String = prefs.getString(KEY_VPS_TOKEN, null).orEmpty()
    fun getVpsUserHeaderValue(): String = prefs.getString(KEY_VPS_USER, null).orEmpty()

    /**
     * Only the login fields are written here; the VPS token and user values are never set by this
     * method, only removed by clear.
     */
    fun save(login: JarvisApi.LoginResult) {
        prefs.edit()
            .putString(KEY_TOKEN, login.accessToken)
            .putString(KEY_USERNAME, login.username)
            .putString(KEY_EMAIL, login.email)
            .putString(KEY_USER_ID, login.userId)
            .apply()
    }

    fun clear() {
        prefs.edit().apply {
            listOf(KEY_TOKEN, KEY_USERNAME, KEY_EMAIL, KEY_USER_ID, KEY_VPS_TOKEN, KEY_VPS_USER).forEach(::remove)
        }.apply()
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://chat.example"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_EMAIL = "email"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_VPS_TOKEN = "vps_service_token"
        private const val KEY_VPS_USER = "vps_user_id"
    }
}
