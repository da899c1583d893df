/*
 * Calls ApiClient directly, with no Android, against an ApiStandIn server on a free port, checking
 * how it unwraps the status/message/data envelope and reports HTTP codes and error messages. The
 * token lambda reads the test's token field on every request, so assigning the field switches
 * identity between calls.
 */
package com.calrelio.app.api

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import stubs.ApiStandIn

/** ApiClient's rules against the API stand-in: envelope, error status, codes and the token header. */
class ApiClientTest {
    private lateinit var server: ApiStandIn
    private var token: String? = null
    private val api = ApiClient { token }

    @Before fun start() {
        server = ApiStandIn(0, "test-key")
        System.setProperty("calrelio.api.base", server.base)
        System.setProperty("calrelio.api.key", "test-key")
    }

    @After fun stop() = server.stop()

    private fun signIn(pass: String) = runBlocking {
        api.post(ApiRoutes.AUTH_SIGNIN, JSONObject().put("username_email", "anna").put("password", pass))
    }

    @Test fun envelopeAndErrorStatus() {
        val ok = signIn("kaffe123")
        assertTrue(ok.ok)
        assertEquals("Anna Holm", Json.me(ok.data)?.name)
        val refused = signIn("forkert")
        assertFalse(refused.ok)
        assertEquals("Forkert brugernavn eller adgangskode", refused.message)
    }

    @Test fun codesAndTokenHeader() = runBlocking {
        val missing = api.get("no/such/route")
        assertEquals(404, missing.httpCode)
        // The error text is the message field of the server's error envelope.
        assertTrue(missing.message.contains("404 Not Found"))
        // The server refuses any unknown or absent token with 401, so a blank token must not pass
        // as signed in.
        token = " "
        assertEquals(401, api.get(ApiRoutes.POSTS_NEWSFEED).httpCode)
        token = Json.findToken(signIn("kaffe123").json)
        val feed = api.get(ApiRoutes.POSTS_NEWSFEED)
        assertTrue(feed.ok)
        assertEquals(2, Json.findArray(feed.data, "posts").length())
    }
}
