/*
 * Holds the Compose-observable state for login, feed, chats and notifications, and fills it
 * through ApiClient, which is given a lambda that reads the stored session token. Settings load
 * once at construction. Login stores the token and user in SessionStore and sets loggedIn. The
 * three list screens go through loadList, which tries candidate routes in order and keeps either
 * the working route or a diagnostic text. Write calls pass their result through handleAuth, where
 * a 401 clears the session. Chat uses a single polling job that is replaced on open and cancelled
 * on close and when the ViewModel is cleared.
 */
package com.calrelio.app.ui

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrelio.app.api.ApiClient
import com.calrelio.app.api.ApiResult
import com.calrelio.app.api.ApiRoutes
import com.calrelio.app.api.Conversation
import com.calrelio.app.api.Json
import com.calrelio.app.api.Message
import com.calrelio.app.api.Notification
import com.calrelio.app.api.Post
import com.calrelio.app.api.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Central state + logik. */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    val session = SessionStore(app)
    val api = ApiClient { session.token }

    /**
     * Starts true when a non-blank token is already stored, so a saved session skips the login
     * screen without asking the server.
     */
    var loggedIn by mutableStateOf(!session.token.isNullOrBlank()); private set
    var busy by mutableStateOf(false); private set
    /**
     * Has a public setter so the UI can dismiss the message.
     */
    var error by mutableStateOf<String?>(null)
    var siteTitle by mutableStateOf("CalreLio"); private set
    var chatHeartbeatSec by mutableStateOf(10); private set

    var posts by mutableStateOf<List<Post>>(emptyList()); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    var notifications by mutableStateOf<List<Notification>>(emptyList()); private set
    /** Rå-svar pr. tab for API-diagnose (kun ved tom/fejl) */
    var diagnostics by mutableStateOf<Map<String, String>>(emptyMap()); private set

    /**
     * Holds at most one job at a time, because openConversation cancels the previous job before it
     * stores a new one.
     */
    private var chatPoll: Job? = null

    init { loadSettings() }

    /**
     * Runs from init. If the request fails or the response has no "system" object, the defaults
     * stay. The heartbeat is clamped, so "120" becomes 60 and "1" becomes 3, while a non-numeric
     * value is ignored.
     */
    private fun loadSettings() = viewModelScope.launch {
        val r = api.get(ApiRoutes.APP_SETTINGS)
        val sys = (r.data as? JSONObject)?.optJSONObject("system")
        sys?.optString("system_title")?.takeIf { it.isNotBlank() }?.let { siteTitle = it }
        sys?.optString("chat_heartbeat")?.toIntOrNull()?.let { chatHeartbeatSec = it.coerceIn(3, 60) }
    }

    fun login(user: String, pass: String) = viewModelScope.launch {
        // Clears any stale error before the new attempt.
        busy = true; error = null
        val body = JSONObject()
            .put(ApiRoutes.FIELD_LOGIN_USER, user.trim())
            .put(ApiRoutes.FIELD_LOGIN_PASS, pass)
            .put("device_type", "A")
            .put("device_os_version", Build.VERSION.RELEASE ?: "")
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        val r = api.post(ApiRoutes.AUTH_SIGNIN, body)
        // The token is looked up in the whole JSON response. Success needs both r.ok and a found
        // token, so an OK reply without a token still counts as a failure.
        val token = Json.findToken(r.json)
        if (r.ok && token != null) {
            session.token = token
            // userId is stored because Json.messages later receives it to tell own messages apart.
            Json.me(r.data)?.let { session.userId = it.id; session.userName = it.name }
            loggedIn = true
        } else {
            // Tydelige udmeldinger om login-fejl
            error = if (r.ok) "Login lykkedes, men intet token fundet i svaret – tjek API-test." else r.message
        }
        busy = false
    }

    fun logout() = viewModelScope.launch {
        // An exception from the server sign-out does not stop the local session from being
        // cleared.
        runCatching { api.post(ApiRoutes.AUTH_SIGNOUT) }
        session.clear()
        // Cached lists are emptied so the next login does not show the previous user's data.
        posts = emptyList(); conversations = emptyList(); messages = emptyList(); notifications = emptyList()
        loggedIn = false
    }

    /** Håndterer 401 → udlog og vis besked. Returnerer true hvis svaret er OK */
    fun handleAuth(r: ApiResult): Boolean {
        // Checked before r.ok, so any 401 logs the user out.
        if (r.httpCode == 401) {
            session.clear(); loggedIn = false
            error = "Sessionen er udløbet – log ind igen."
            return false
        }
        if (!r.ok) error = r.message
        return r.ok
    }

    /**
     * Builds a key such as "x|a=1&b=2" for route "x" with two parameters. An empty map gives just
     * "x".
     */
    private fun encodeRoute(route: String, q: Map<String, String>) =
        route + if (q.isEmpty()) "" else "|" + q.entries.joinToString("&") { "${it.key}=${it.value}" }

    /**
     * Prøv alle [candidates] i rækkefølge: tag den FØRSTE der giver data.
     * Returnerer null ved 401 (udlog). Samler rå-svar til diagnose hvis intet virker.
     */
    private suspend fun <T> loadList(
        kind: String,
        candidates: List<Pair<String, Map<String, String>>>,
        parse: (Any?) -> List<T>
    ): List<T>? {
        val diag = StringBuilder()
        var anyOk = false
        for ((ep, q) in candidates) {
            val r = api.get(ep, q)
            // A 401 stops the search. Null tells callers to keep their current list.
            if (r.httpCode == 401) { handleAuth(r); return null }
            // A parse exception is treated as an empty result, so the next candidate is tried.
            val items = if (r.ok) runCatching { parse(r.data) }.getOrDefault(emptyList()) else emptyList()
            // The first candidate with items wins. Its encoded route is saved, and any old
            // diagnostic for this kind is dropped.
            if (items.isNotEmpty()) {
                // Husk den rute der virker på denne server
                session.setWorkingRoute(kind, encodeRoute(ep, q))
                diagnostics = diagnostics - kind
                return items
            }
            if (r.ok) anyOk = true
            // 404 uden "404 Not Found" i beskeden → ruten findes, men har intet indhold
            if (r.httpCode == 404 && !r.message.contains("404 Not Found")) {
                diagnostics = diagnostics - kind
                return emptyList()
            }
            // An OK reply with an empty JSONArray ends the search as a real empty list. OK replies
            // of other shapes fall through to the next candidate.
            if (r.ok && (r.data as? JSONArray)?.length() == 0) {
                // Endpoint eksisterer men listen er reelt tom
                diagnostics = diagnostics - kind
                return emptyList()
            }
            // Collapses whitespace and keeps the first 220 characters of the raw body.
            val snippet = r.raw.replace(Regex("\\s+"), " ").take(220)
            diag.append("• ${encodeRoute(ep, q)} → HTTP ${r.httpCode}${if (r.ok) " OK (tom/ukendt struktur)" else " · ${r.message}"}\n   $snippet\n\n")
        }
        // Reached only when no candidate returned items, an empty array or a soft 404. The text is
        // stored under kind for the UI.
        diagnostics = diagnostics + (kind to (
            (if (anyOk) "Mindst én rute svarede OK, men uden genkendelige elementer.\n\n"
             else "Ingen af ruterne svarede OK.\n\n") + diag.toString().trimEnd()
        ))
        return emptyList()
    }

    fun loadFeed() = viewModelScope.launch {
        busy = true
        // A null result (401) leaves posts unchanged, while an empty list replaces them.
        loadList("feed", ApiRoutes.NEWSFEED_CANDIDATES, Json::posts)?.let { posts = it }
        busy = false
    }

    fun publish(text: String, onDone: () -> Unit) = viewModelScope.launch {
        // Blank text returns before busy is touched.
        if (text.isBlank()) return@launch
        busy = true
        val body = JSONObject().put("message", text).put("privacy", "public")
        val r = api.post(ApiRoutes.POSTS_PUBLISH, body)
        // onDone runs only on success, then the feed is reloaded in its own coroutine.
        if (handleAuth(r)) { onDone(); loadFeed() }
        busy = false
    }

    fun react(postId: String) = viewModelScope.launch {
        // The action is chosen from the cached iReacted flag. An id not found in posts sends
        // "react".
        val post = posts.find { it.id == postId }
        val body = JSONObject()
            .put("post_id", postId).put("reaction", "like")
            .put("action", if (post?.iReacted == true) "unreact" else "react")
        val r = api.post(ApiRoutes.POSTS_REACT, body)
        if (handleAuth(r)) loadFeed()
    }

    fun loadConversations() = viewModelScope.launch {
        busy = true
        loadList("chat", ApiRoutes.CONVERSATIONS_CANDIDATES, Json::conversations)?.let { conversations = it }
        busy = false
    }

    fun openConversation(id: String) {
        // Old messages are cleared first so the previous conversation never shows under the new
        // one.
        messages = emptyList()
        chatPoll?.cancel()
        // Poll beskeder på heartbeat-intervallet
        chatPoll = viewModelScope.launch {
            while (isActive) {
                // Each tick fetches from offset 0 and replaces the whole list.
                val r = api.get(ApiRoutes.CHAT_MESSAGES, mapOf("conversation_id" to id, "offset" to "0"))
                if (handleAuth(r)) messages = Json.messages(r.data, session.userId)
                // The interval is read on every loop, so a heartbeat of 10 waits 10000 ms, and a
                // later settings change applies on the next wait.
                delay(chatHeartbeatSec * 1000L)
            }
        }
    }

    fun closeConversation() { chatPoll?.cancel(); chatPoll = null }

    fun sendMessage(conversationId: String, text: String) = viewModelScope.launch {
        if (text.isBlank()) return@launch
        val r = api.post(ApiRoutes.CHAT_SEND, JSONObject().put("conversation_id", conversationId).put("message", text))
        if (handleAuth(r)) {
            // Refetches at once instead of waiting for the next poll tick. Only m.ok is checked,
            // so a failed refetch leaves the messages and the error as they were.
            val m = api.get(ApiRoutes.CHAT_MESSAGES, mapOf("conversation_id" to conversationId, "offset" to "0"))
            if (m.ok) messages = Json.messages(m.data, session.userId)
        }
    }

    fun loadNotifications() = viewModelScope.launch {
        busy = true
        loadList("notifs", ApiRoutes.NOTIFICATIONS_CANDIDATES, Json::notifications)?.let { notifications = it }
        busy = false
    }

    /**
     * Stops polling when the ViewModel is destroyed.
     */
    override fun onCleared() { chatPoll?.cancel() }
}
