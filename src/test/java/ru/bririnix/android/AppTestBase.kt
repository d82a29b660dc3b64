/*
 * Base for the Robolectric UI tests. Each test fills routes, calls launch, drives MainActivity
 * through the compose rule, and then checks recorded requests and stored state. The MockWebServer
 * dispatcher looks up each request's path in routes and records the request in requests, so a test
 * can change answers between steps and read back headers and bodies. launch must come after the
 * test's own route and storage setup, because the activity starts calling the server as it opens.
 * tearDown closes the activity before the server goes away.
 */
package ru.bririnix.android

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.data.SessionStore

/** Starts MainActivity against a MockWebServer that answers by path. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty rule, because ActivityScenario starts the activity. The rule only finds and drives
     * its compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Concurrent maps, because the dispatcher runs on server threads while the test thread writes
     * routes and reads requests. The defaults give an empty chat list, a disconnected VPS and a
     * profile with tariff pro and 5 of 10 tokens, which SettingsTest checks.
     */
    val routes = ConcurrentHashMap(
        mapOf(
            "/api/chats" to json("[]"),
            "/api/v1/vps/status" to json("""{"connected":false}"""),
            "/api/auth/me" to json("""{"user_id":"u1","username":"ann","email":"ann@example.org","tariff":"pro","tokens_used":5,"tokens_limit":10}"""),
        ),
    )
    val requests = ConcurrentHashMap<String, RecordedRequest>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Keyed by path, so a second call to the same path replaces the first record.
                // Tests therefore see the latest request only.
                requests[request.path!!] = request
                // An unrouted path gets a 404 with a JSON detail instead of hanging.
                return routes[request.path] ?: json("""{"detail":"not found"}""", 404)
            }
        }
    }
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(signedIn: Boolean = true) {
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString(SessionStore.KEY_BASE_URL, server.url("/").toString().trimEnd('/')).commit()
        // token-1 is the bearer token that WorkTest expects in the Authorization headers. With
        // signedIn false no session is saved, and the app opens on sign-in.
        if (signedIn) SessionStore(context).save(JarvisApi.LoginResult("token-1", "ann", "ann@example.org", "u1"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun tearDown() {
        scenario?.close()
        server.shutdown()
    }

    /**
     * Defaults to 200. The JSON content type matters: AuthTest omits it to get the HTML error
     * path.
     */
    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * Matches only nodes with the Button role, so a tab or a field label with the same text is not
     * picked.
     */
    fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}
