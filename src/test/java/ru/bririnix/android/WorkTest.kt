/*
 * Covers tab navigation, the offline banner, the VPS connect and disconnect cycle with forwarding
 * of the last answer to chat, and a direct multipart upload call. Requests are checked on the
 * recorded side: the bearer token saved by launch, the exact connect JSON, and the layout of the
 * multipart parts.
 */
package ru.bririnix.android

import android.net.ConnectivityManager
import android.os.Build
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.di.AppContainer

class WorkTest : AppTestBase() {

    @Test fun tabsNavigate() {
        launch()
        rule.onNodeWithText(str(R.string.tab_work)).performClick()
        waitFor(hasText(str(R.string.vps_title)))
        rule.onNodeWithText(str(R.string.tab_device)).performClick()
        // The device tab prints the platform's Build values, so the check reads the same fields.
        waitFor(hasText("${Build.MANUFACTURER} ${Build.MODEL}"))
        rule.onNodeWithText(str(R.string.tab_settings)).performClick()
        waitFor(hasText(str(R.string.theme)))
        rule.onNodeWithText(str(R.string.tab_chats)).performClick()
        waitFor(hasText(str(R.string.empty_chat_title)))
    }

    @Test fun bannerShowsWhenTheNetworkIsLost() {
        launch()
        waitFor(hasText(str(R.string.tab_chats)))
        // The banner must be absent while the network is up.
        rule.onNodeWithText(str(R.string.offline_banner)).assertDoesNotExist()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Calling onLost on every callback registered with the Robolectric shadow stands in for
        // losing the active network. runOnIdle delivers it on the main thread once the UI has
        // settled.
        rule.runOnIdle { shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) } }
        waitFor(hasText(str(R.string.offline_banner)))
    }

    @Test fun connectDisconnectAndSendTheAnswerToTheChat() {
        routes["/api/v1/vps/connect"] = json("""{"connected":true,"host":"10.0.0.5","user":"root"}""")
        routes["/api/v1/vps/disconnect"] = json("""{"connected":false}""")
        // A done-only stream gives the forwarded message no reply text.
        routes["/api/v1/chat/stream"] = MockResponse().setBody("data: {\"event\":\"done\"}\n\n")
        launch()
        rule.onNodeWithText(str(R.string.tab_work)).performClick()
        rule.onNodeWithText(str(R.string.vps_host)).performTextInput("10.0.0.5")
        rule.onNodeWithText(str(R.string.vps_user)).performTextInput("root")
        // The password field is left blank on purpose.
        rule.onNodeWithText(str(R.string.vps_ssh_key)).performTextInput("ssh-ed25519 AAAA")
        rule.onNode(button(str(R.string.connect))).performScrollTo().performClick()
        waitFor(hasText(str(R.string.vps_status_ok)))
        val sent = requests["/api/v1/vps/connect"]!!
        assertEquals("Bearer token-1", sent.getHeader("Authorization"))
        // A blank password is not sent as an empty string.
        assertEquals("""{"host":"10.0.0.5","user":"root","key":"ssh-ed25519 AAAA"}""", sent.body.readUtf8())

        rule.onNode(button(str(R.string.disconnect))).performScrollTo().performClick()
        waitFor(hasText(str(R.string.vps_status_idle)))
        // The last answer now shown is the disconnect body.
        rule.onNode(button(str(R.string.send_to_chat))).performScrollTo().performClick()
        // The chat must have left its empty state and show the forwarded JSON text.
        waitFor(hasText(str(R.string.empty_chat_title)).not() and hasText("""{"connected":false}"""))
    }

    @Test fun ingestRoundTrip() {
        routes["/api/v1/uploads/ingest"] = json(
            """{"success":true,"appendix_markdown":"### a.txt","files":[{"name":"a.txt","media_type":"text/plain",
              "kind":"text","markdown":"### a.txt","excerpt":"hi","characters":2,"truncated":false}]}""",
        )
        launch()
        // launch stored the base URL and token-1, so a fresh AppContainer's api reaches this
        // server with that token.
        val result = runBlocking {
            AppContainer(context).api.ingestUploads(listOf(JarvisApi.UploadPayload("a.txt", "text/plain", "hi".toByteArray())))
        }
        assertEquals(listOf("a.txt"), result.files.map { it.name })
        val request = requests["/api/v1/uploads/ingest"]!!
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // The file travels as a part named files with its file name. Its content sits between the
        // blank line after the part headers and the next boundary.
        assertTrue(body, body.contains("name=\"files\"; filename=\"a.txt\"") && body.contains("\r\n\r\nhi\r\n"))
    }
}
