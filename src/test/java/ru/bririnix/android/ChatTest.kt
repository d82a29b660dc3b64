/*
 * Drives the chat tab against server-sent-event answers on /api/v1/chat/stream, and the drawer
 * against /api/chats. Each stream body is a series of "data:" lines holding JSON delta or done
 * events. The tests check that deltas join into one reply and that HTTP errors and cut connections
 * end the stream with a visible error. They also check that stop cancels a throttled stream, and
 * that drawer actions reach the local repository, read back through a fresh AppContainer.
 */
package ru.bririnix.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.bririnix.android.db.ChatSessionEntity
import ru.bririnix.android.di.AppContainer

class ChatTest : AppTestBase() {

    /**
     * The input is found by its placeholder and the send icon by its content description.
     */
    private fun send(text: String) {
        rule.onNodeWithText(str(R.string.input_placeholder)).performTextInput(text)
        rule.onNodeWithContentDescription(str(R.string.send)).performClick()
    }

    @Test fun sentMessageStreamsItsReply() {
        // Two deltas joined in order give one reply, and the done event plus "[DONE]" end the
        // stream.
        routes["/api/v1/chat/stream"] = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            "data: {\"event\":\"delta\",\"content\":\"При\"}\n\n" +
                "data: {\"event\":\"delta\",\"content\":\"вет!\"}\n\n" +
                "data: {\"event\":\"done\"}\n\ndata: [DONE]\n\n",
        )
        launch()
        send("Здравствуй")
        waitFor(hasText("Привет!"))
        // Sending is possible again once the stream ended, and the first message names the session.
        waitFor(hasContentDescription(str(R.string.send)))
        val body = requests["/api/v1/chat/stream"]!!.body.readUtf8()
        // The request must carry the default model, a temperature of 0.7 and automatic reasoning.
        // The body is passed as the failure message so a mismatch shows what was sent.
        assertTrue(body, listOf("\"model\":\"deepseek-v4-flash\"", "\"temperature\":0.7", "\"reasoning\":\"auto\"").all { it in body })
        // Exactly one session is stored, and its title is the first message text.
        assertEquals(listOf("Здравствуй"), runBlocking { AppContainer(context).repo.sessions().first() }.map { it.title })
    }

    @Test fun httpErrorAndDroppedConnectionAreShownAndEndTheStream() {
        routes["/api/v1/chat/stream"] = json("""{"detail":"boom"}""", 500)
        launch()
        send("Привет")
        waitFor(hasText("HTTP 500"))
        waitFor(hasContentDescription(str(R.string.send)))
        rule.mainClock.advanceTimeBy(10_000) // the snackbar times out and no longer covers the send button
        // MockWebServer's DISCONNECT_DURING_RESPONSE_BODY writes about half the body before
        // cutting the connection. The 42-byte delta line plus ":" and 200 spaces makes 243 bytes,
        // so the cut comes near byte 121, after the delta and inside the SSE comment line.
        routes["/api/v1/chat/stream"] = MockResponse().setBody("data: {\"event\":\"delta\",\"content\":\"Half\"}\n\n:" + " ".repeat(200))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        send("Ещё")
        // The cut must show the client's end-of-stream error and still return the send button.
        waitFor(hasText("unexpected end of stream", substring = true))
        waitFor(hasContentDescription(str(R.string.send)))
    }

    @Test fun stopEndsTheStreamAndKeepsWhatArrived() {
        // Fifty 43-byte events, about 2150 bytes. At 64 bytes per second this takes over half a
        // minute to arrive, so the stream is still open when stop is pressed.
        val slowTail = "data: {\"event\":\"delta\",\"content\":\"never\"}\n\n".repeat(50)
        routes["/api/v1/chat/stream"] = MockResponse()
            .setChunkedBody("data: {\"event\":\"delta\",\"content\":\"Part\"}\n\n$slowTail", 64)
            .throttleBody(64, 1, TimeUnit.SECONDS)
        launch()
        send("Long one")
        waitFor(hasText("Part"))
        rule.onNodeWithContentDescription(str(R.string.stop)).performClick()
        waitFor(hasContentDescription(str(R.string.send)))
        // Long enough for more throttled bytes to arrive if stop had not cancelled the read. An
        // appended "never" would change the text and make the exact match below fail.
        Thread.sleep(1_500)
        rule.waitForIdle()
        rule.onNodeWithText("Part").assertExists()
    }

    @Test fun serverChatsAppearInTheDrawerAndOpenWithTheirMessages() {
        // The second entry has an empty id. The final single() check expects it to be dropped
        // rather than stored.
        routes["/api/chats"] = json("""[{"id":"r1","title":"Remote one","updated_at":1700000000,"runtime_id":null},{"id":"","title":"no id"}]""")
        // Messages are keyed out of order, b before a. Their order comes from timestamp and
        // parentId.
        routes["/api/chats/r1"] = json(
            """{"id":"r1","runtime_id":null,"chat":{"title":"Remote one","history":{"messages":{
              "b":{"id":"b","role":"assistant","content":"Second","timestamp":1700000002,"parentId":"a"},
              "a":{"id":"a","role":"user","content":"First","timestamp":1700000001,"parentId":null}}}}}""",
        )
        launch()
        rule.onNodeWithContentDescription(str(R.string.session_history)).performClick()
        waitFor(hasText("Remote one"))
        rule.onNodeWithText("Remote one").performClick()
        waitFor(hasText("Second"))
        val stored = runBlocking { AppContainer(context).repo.messages("r1").first() }
        assertEquals(listOf("First", "Second"), stored.map { it.content })
        // The server's updated_at is in seconds and is stored as milliseconds: 1700000000 becomes
        // 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, runBlocking { AppContainer(context).repo.sessions().first() }.single().updatedAt)
    }

    @Test fun renamePinAndDeleteThroughTheDialog() {
        val repo = AppContainer(context).repo
        runBlocking {
            // Alpha has the later updatedAt and is listed first, so index 1 is Beta.
            repo.saveSessions(listOf(ChatSessionEntity("s1", "Alpha", false, 2L), ChatSessionEntity("s2", "Beta", false, 1L)))
        }
        launch()
        rule.onNodeWithContentDescription(str(R.string.session_history)).performClick()
        waitFor(hasText("Beta"))
        fun openActions(index: Int) = rule.onAllNodesWithContentDescription(str(R.string.edit))[index].performClick()

        openActions(1)
        // The rename field is the only text input inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Gamma")
        rule.onNode(button(str(R.string.rename))).performClick()
        waitFor(hasText("Gamma"))

        // Gamma is still second because renaming did not pin it.
        openActions(1)
        rule.onNode(button(str(R.string.pin))).performClick()
        // Pinning turns the dialog's button into unpin. Cancel then closes the dialog without
        // undoing the pin.
        waitFor(button(str(R.string.unpin)))
        rule.onNode(button(str(R.string.cancel))).performClick()
        rule.waitForIdle()
        // The repository lists pinned sessions first, so Gamma now precedes Alpha.
        assertEquals(listOf("Gamma" to true, "Alpha" to false), runBlocking { repo.sessions().first() }.map { it.title to it.pinned })

        // Pinned Gamma is now the first row, so index 0 deletes it.
        openActions(0)
        rule.onNode(button(str(R.string.delete))).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Gamma")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("s1"), runBlocking { repo.sessions().first() }.map { it.id })
    }

    @Test fun drawerSearchFiltersByTitle() {
        runBlocking {
            AppContainer(context).repo.saveSessions(
                listOf(ChatSessionEntity("s1", "Recipes", false, 2L), ChatSessionEntity("s2", "Travel plans", false, 1L)),
            )
        }
        launch()
        rule.onNodeWithContentDescription(str(R.string.session_history)).performClick()
        // Typed in upper case: matching ignores case, so "TRAVEL" finds "Travel plans".
        rule.onNodeWithText(str(R.string.search_chats)).performTextInput("TRAVEL")
        waitFor(hasText("Travel plans"))
        // Nodes that also carry the edit description are left out of the check. A plain "Recipes"
        // text node must be gone.
        rule.onNode(hasText("Recipes") and !hasContentDescription(str(R.string.edit))).assertDoesNotExist()
    }
}
