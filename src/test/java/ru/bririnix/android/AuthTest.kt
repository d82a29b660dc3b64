/*
 * Checks sign-in, sign-up and the full data wipe through the UI, starting signed out where needed.
 * Each login test sets the /api/auth/login answer before launch and types into fields found by
 * their labels. It then checks the screen, the stored access token and the recorded request body.
 */
package ru.bririnix.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.bririnix.android.data.SessionStore
import ru.bririnix.android.di.AppContainer
import ru.bririnix.android.db.ChatSessionEntity

class AuthTest : AppTestBase() {

    /**
     * Fields are found by their label text. The sign-in button is matched by role, because the
     * same text can appear elsewhere.
     */
    private fun signIn(password: String) {
        rule.onNodeWithText(str(R.string.email)).performTextInput("ann@example.org")
        rule.onNodeWithText(str(R.string.password)).performTextInput(password)
        rule.onNode(button(str(R.string.signin))).performClick()
    }

    @Test fun signInReachesMainScreen() {
        routes["/api/auth/login"] = json("""{"access_token":"t-9","username":"ann","email":"ann@example.org","user_id":"u1"}""")
        launch(signedIn = false)
        signIn("secret")
        // The chats tab label appears only once the main screen replaces the login form.
        waitFor(hasText(str(R.string.tab_chats)))
        // The token comes from the login response, not from launch, because launch ran with
        // signedIn false.
        assertEquals("t-9", SessionStore(context).getAccessToken())
        assertTrue(requests["/api/auth/login"]!!.body.readUtf8().contains("\"password\":\"secret\""))
    }

    @Test fun rejectedPasswordIsShown() {
        routes["/api/auth/login"] = json("""{"detail":"Wrong email or password"}""", 401)
        launch(signedIn = false)
        signIn("bad")
        // A non-2xx answer shows as "HTTP <code>: <body>" inside the error label.
        waitFor(hasText(str(R.string.error_label, "HTTP 401: {\"detail\":\"Wrong email or password\"}")))
        // The token stays empty after a rejected login, so no session was saved.
        assertEquals("", SessionStore(context).getAccessToken())
    }

    @Test fun htmlInsteadOfJsonIsAnError() {
        // No JSON content type and an HTML body. The app must report this as its
        // HTML-instead-of-JSON error rather than fail to parse.
        routes["/api/auth/login"] = MockResponse().setBody("<html>proxy</html>")
        launch(signedIn = false)
        signIn("secret")
        waitFor(hasText(str(R.string.error_label, "Сервер вернул HTML вместо JSON. Проверьте маршрутизацию API на chat.example")))
    }

    @Test fun signUpSendsOnlyWhenTheRepeatMatches() {
        routes["/api/auth/register"] = json("""{"access_token":"t-2","username":"ann","email":"ann@example.org","user_id":"u2"}""")
        launch(signedIn = false)
        // In sign-in mode the sign-up label is on the mode toggle, so this click switches the
        // form.
        rule.onNode(button(str(R.string.signup))).performClick()
        rule.onNodeWithText(str(R.string.email)).performTextInput(" ann@example.org ")
        rule.onNodeWithText(str(R.string.username)).performTextInput("ann")
        rule.onNodeWithText(str(R.string.password)).performTextInput("pw1")
        rule.onNodeWithText(str(R.string.password_repeat)).performTextInput("pw2")
        // The repeat differs, so this click lands on a disabled button.
        rule.onNode(button(str(R.string.signup))).performClick()
        rule.waitForIdle()
        // No register request may have been recorded after the mismatched attempt.
        assertFalse(requests.containsKey("/api/auth/register"))
        rule.onNodeWithText(str(R.string.password_repeat)).performTextReplacement("pw1")
        rule.onNode(button(str(R.string.signup))).performClick()
        waitFor(hasText(str(R.string.tab_chats)))
        // The email was typed with surrounding spaces. The request must carry it trimmed.
        assertTrue(requests["/api/auth/register"]!!.body.readUtf8().contains("\"email\":\"ann@example.org\""))
    }

    @Test fun wipeAllClearsEverythingAndReturnsToSignIn() {
        // A separate AppContainer on the same context reaches the same stored data as the app. It
        // seeds a session and the TTS preference before launch, and reads them back afterwards.
        val container = AppContainer(context)
        runBlocking {
            container.repo.saveSessions(listOf(ChatSessionEntity("s1", "Old chat", false, 1L)))
            container.prefs.setTts(true)
        }
        launch()
        rule.onNodeWithText(str(R.string.tab_settings)).performClick()
        rule.onNode(button(str(R.string.wipe_data))).performScrollTo().performClick()
        // The dialog's confirm button has the same label as the settings button. Requiring a
        // dialog ancestor picks the confirm one.
        rule.onNode(button(str(R.string.wipe_data)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(button(str(R.string.signin)))
        // The wipe must clear three stores: the token, the saved sessions and the preferences. TTS
        // was set to true beforehand, so finding it false shows it was cleared.
        assertEquals("", container.session.getAccessToken())
        runBlocking {
            assertTrue(container.repo.sessions().first().isEmpty())
            assertFalse(container.prefs.ttsEnabled.first())
        }
    }
}
