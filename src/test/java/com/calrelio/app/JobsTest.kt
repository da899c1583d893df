/*
 * Drives the real MainActivity through Robolectric and the Compose test rule against a fresh
 * ApiStandIn server on a free port, covering one user task per test. BuildConfig reads the server
 * address and key from system properties each time they are used, so serve() points the app at a
 * new server, and a test can change the key mid-run. Most steps wait in real time with until(),
 * which lets Compose settle between checks. The conversation poll is advanced on the main looper's
 * clock. After each launch the model is taken from the activity, so tests can assert on its state
 * directly.
 */
package com.calrelio.app

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.calrelio.app.api.ApiClient
import com.calrelio.app.api.ApiRoutes
import com.calrelio.app.api.Json
import com.calrelio.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiStandIn
import java.time.Duration

/** Each job of the app, from MainActivity against the API stand-in, as a user signs in, types and taps. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule only finds nodes and
     * acts on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ApiStandIn
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: MainViewModel

    private fun serve() {
        // Port 0 lets the OS pick a free port. The key must match the calrelio.api.key property,
        // or every request gets 403.
        server = ApiStandIn(0, "test-key")
        System.setProperty("calrelio.api.base", server.base)
        System.setProperty("calrelio.api.key", "test-key")
    }

    /**
     * A new server for each test resets the in-memory posts, tokens and notifications that earlier
     * tests changed.
     */
    @Before fun setUp() = serve()

    // viewModel()'s factory is a JVM-wide singleton that keeps the first test's Application, so the
    // session it stores outlives a test: clear it.
    @After fun tearDown() { model.session.clear(); scenario.close(); server.stop() }

    /**
     * Checks the condition first and returns at once if it already holds; otherwise it retries
     * every 20 ms and lets Compose go idle in between. It fails with "timed out" after 10 s of
     * wall-clock time.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20); compose.waitForIdle()
        }
    }

    /**
     * With substring false the whole text of a node must match exactly.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = until { shown(text, substring) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    private fun launch() {
        // Closing the earlier scenario lets a test relaunch, for example to check that the stored
        // session survives (signIn) or that changed settings are read again (heartbeatIsClamped).
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // ViewModelProvider on the activity gives the same instance that viewModel() gave
        // MainActivity's UI.
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        // Both screens show model.siteTitle, so this waits for that title whichever screen opens.
        waitFor("Kaffeklubben")
    }

    private fun signInAs(user: String = "anna", pass: String = "kaffe123") {
        type("Brugernavn eller e-mail", user)
        type("Adgangskode", pass)
        tap("Log ind")
        // Waits until the login ends either way: a wrong password leaves loggedIn false and sets
        // error.
        until { !model.busy && (model.loggedIn || model.error != null) }
    }

    private fun openChat() {
        launch(); signInAs(); tap("Chats")
        // Waits for the conversation's last-message preview in the list before opening it, then
        // for one of its messages.
        waitFor("Ja tak, jeg kommer"); tap("Bo Lund")
        waitFor("Hej Bo, kaffe kl. 10?")
    }

    /** Bo, signed in through his own ApiClient, writes to the conversation. */
    private fun boWrites(text: String) = runBlocking {
        // The ApiClient lambda reads this variable on each request, so assigning the token after
        // sign-in authenticates the next call.
        var token: String? = null
        val bo = ApiClient { token }
        token = Json.findToken(bo.post(ApiRoutes.AUTH_SIGNIN, JSONObject().put("username_email", "bo").put("password", "te456")).json)
        // The message comes from the other participant, so the app sees it only by polling.
        bo.post(ApiRoutes.CHAT_SEND, JSONObject().put("conversation_id", "1").put("message", text))
    }

    @Test fun start() {
        launch()
        waitFor("Log ind")
        // The chat heartbeat read at start is expected to be 5 seconds.
        assertEquals(5, model.chatHeartbeatSec)
    }

    @Test fun signIn() {
        launch()
        // A wrong password must leave the user signed out with the server's message shown; the
        // second attempt signs in by e-mail instead of user name.
        signInAs(pass = "forkert")
        waitFor("Forkert brugernavn eller adgangskode")
        signInAs("anna@example.dk")
        waitFor("Log ud")
        assertEquals("Anna Holm", model.session.userName)
        // Relaunching must show the main screen again, because the session lives in
        // SharedPreferences.
        launch()
        waitFor("Log ud")
    }

    @Test fun signOut() {
        launch(); signInAs(); waitFor("Godmorgen alle!")
        tap("Log ud")
        waitFor("Log ind")
        assertNull(model.session.token)
        assertTrue(model.posts.isEmpty())
    }

    @Test fun feed() {
        launch(); signInAs()
        waitFor("Godmorgen alle!")
        waitFor("Ny kaffemaskine på kontoret")
        // One like button for each of the two seeded posts.
        compose.onAllNodesWithContentDescription("Synes godt om").assertCountEquals(2)
        assertEquals(listOf("Carl Friis", "Bo Lund"), model.posts.map { it.author })
        // Photo sources arrive as absolute URLs under the server's base address.
        assertTrue(model.posts[0].imageUrl!!.endsWith("/maskine.png"))
        assertNull(model.posts[1].imageUrl)
    }

    @Test fun publish() {
        launch(); signInAs(); waitFor("Godmorgen alle!")
        // Tapping Del with an empty field must add nothing; the count of 3 below checks this.
        tap("Del")
        type("Hvad vil du dele?", "Kage i køkkenet")
        tap("Del")
        until { model.posts.any { it.text == "Kage i køkkenet" } }
        waitFor("Hvad vil du dele?")
        assertEquals(3, model.posts.size)
        // The new post is expected first, by the signed-in user.
        assertEquals("Anna Holm", model.posts[0].author)
    }

    @Test fun react() {
        launch(); signInAs(); waitFor("Godmorgen alle!")
        assertTrue(model.posts[0].iReacted)
        // performScrollTo brings the button into the scrolling Column's viewport before the click.
        // A first click on a liked post unlikes it and brings the count to "0"; the second click
        // likes it again ("1").
        compose.onAllNodesWithContentDescription("Synes godt om")[0].performScrollTo().performClick()
        until { !model.posts[0].iReacted }
        assertEquals("0", model.posts[0].reactions)
        compose.onAllNodesWithContentDescription("Synes godt om")[0].performScrollTo().performClick()
        until { model.posts[0].iReacted }
        assertEquals("1", model.posts[0].reactions)
    }

    @Test fun chats() {
        launch(); signInAs(); tap("Chats")
        waitFor("Ja tak, jeg kommer")
        waitFor("Bo Lund")
        // "Ny" appears because the conversation is unread for this user.
        waitFor("Ny")
    }

    @Test fun conversationIsPolledUntilClosed() {
        openChat()
        // The seeded conversation has one message from this user, then one from the other side.
        assertEquals(listOf(true, false), model.messages.map { it.mine })
        boWrites("Jeg er på vej")
        // idleFor moves Robolectric's main-looper clock ahead by one heartbeat, so a poll
        // scheduled there runs without waiting 5 real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("Jeg er på vej")
        tap("Tilbage")
        // Back on the list, the message now shows as the conversation's last-message preview.
        waitFor("Jeg er på vej")
        boWrites("Hallo?")
        // Two heartbeats of looper time plus real time pass after closing, and the new message
        // must not arrive, so closeConversation must stop the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500); compose.waitForIdle()
        assertFalse(model.messages.any { it.text == "Hallo?" })
    }

    @Test fun sendMessage() {
        openChat()
        // Send with an empty field must add nothing; three messages means the two seeded ones plus
        // this one.
        tap("Send")
        type("Skriv en besked", "Ses om lidt")
        tap("Send")
        until { model.messages.any { it.text == "Ses om lidt" } }
        assertEquals(3, model.messages.size)
        assertTrue(model.messages.last().mine)
    }

    @Test fun notifications() {
        launch(); signInAs(); tap("Notifikationer")
        waitFor("har skrevet til dig")
        waitFor("Bo Lund")
        waitFor("Ny")
    }

    @Test fun sessionExpiry() {
        launch(); signInAs(); waitFor("Godmorgen alle!")
        // serve() also rewrites the base address property, so the next request reaches the new
        // server, gets 401 and is expected to sign the app out.
        server.stop(); serve() // a restarted stand-in knows no tokens
        tap("Chats")
        waitFor("Sessionen er udløbet – log ind igen.")
        waitFor("Log ind")
        assertNull(model.session.token)
    }

    @Test fun diagnosticsWhenNoRouteGivesItems() {
        launch(); signInAs(); waitFor("Godmorgen alle!")
        // With the wrong key every route answers 403, and the model is expected to record each
        // route it tried, with its status, under diagnostics["chat"].
        System.setProperty("calrelio.api.key", "forkert")
        tap("Chats")
        waitFor("Ingen af ruterne svarede OK.", substring = true)
        assertTrue(model.diagnostics["chat"]!!.contains("chat/conversations|offset=0 → HTTP 403"))
    }

    @Test fun notFoundWithOwnMessageIsAnEmptyList() {
        launch(); signInAs("carl", "kakao789")
        // loadNotifications returns a Job, so the test waits for it to complete. The server
        // answers 404 when the user has no notifications, and that must become an empty list with
        // no diagnostics.
        val load = model.loadNotifications()
        until { load.isCompleted }
        assertTrue(model.notifications.isEmpty())
        assertNull(model.diagnostics["notifs"])
    }

    @Test fun heartbeatIsClamped() {
        // Each pair is the setting given and the value the app must use: 1 is raised to 3, 120 is
        // capped at 60, and a non-number falls back to 10. settings is the server's live object,
        // and each relaunch creates a new activity and model that read it again.
        for ((given, used) in listOf("1" to 3, "120" to 60, "x" to 10)) {
            server.settings.put("chat_heartbeat", given)
            launch()
            assertEquals(used, model.chatHeartbeatSec)
        }
    }
}
