// Stand-in for the app's API server, which can't be had here: a small working server on the JDK's
// HTTP server, bound to 127.0.0.1. State is in memory, seeded from stubs/seed.json; every answer is
// computed from that state and the request. Pictures it names are all stubs/placeholder.png.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class ApiStandIn(port: Int, private val key: String) {
    private class Fail(val code: Int, message: String) : Exception(message)

    private val seed = JSONObject(File("stubs/seed.json").readText())
    val settings: JSONObject = seed.getJSONObject("settings")
    val users = seed.getJSONArray("users").objects()
    private val posts = seed.getJSONArray("posts").objects().toMutableList()
    private val conversations = seed.getJSONArray("conversations").objects()
    private val notifications = seed.getJSONArray("notifications").objects().toMutableList()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> synchronized(this) { try { handle(ex) } finally { ex.close() } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    private fun List<JSONObject>.array(each: (JSONObject) -> JSONObject) = JSONArray(map(each))
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
    private fun user(id: String) = users.first { it.getString("user_id") == id }
    private fun picture(o: JSONObject, key: String) = if (o.isNull(key)) JSONObject.NULL else "$base/pictures/${o[key]}"
    private fun userOut(u: JSONObject) = JSONObject().put("user_id", u["user_id"]).put("user_name", u["user_name"])
        .put("user_fullname", u["user_fullname"]).put("user_picture", picture(u, "picture"))

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/pictures/")) {
            val png = File("stubs/placeholder.png").readBytes()
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.write(png); return
        }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val route = path.removePrefix("/apis//")
        val (code, envelope) = try {
            if (ex.requestHeaders.getFirst("x-api-key") != key) throw Fail(403, "Ugyldig API-nøgle")
            200 to JSONObject().put("status", "success").put("message", "").put("data", answer(route, query, body, ex))
        } catch (f: Fail) {
            f.code to JSONObject().put("status", "error").put("message", f.message)
        }
        val out = envelope.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong()); ex.responseBody.write(out)
    }

    private fun answer(route: String, query: Map<String, String>, body: JSONObject, ex: HttpExchange): Any? {
        when (route) {
            "app/settings" -> return JSONObject().put("system", settings)
            "auth/signin" -> {
                val login = body.optString("username_email")
                val u = users.find { (it["user_name"] == login || it["email"] == login) && it["password"] == body.optString("password") }
                    ?: throw Fail(400, "Forkert brugernavn eller adgangskode")
                val token = UUID.randomUUID().toString()
                tokens[token] = u
                return JSONObject().put("token", token).put("user", userOut(u))
            }
            !in listOf("auth/signout", "posts/newsfeed", "posts/publish", "posts/react", "chat/conversations",
                "chat/messages", "chat/message", "notifications") -> throw Fail(404, "404 Not Found")
        }
        val token = ex.requestHeaders.getFirst("x-auth-token")
        val me = tokens[token] ?: throw Fail(401, "Du er ikke logget ind")
        val myId = me.getString("user_id")
        fun conversation(id: String?) = conversations.find { it["conversation_id"] == id && myId in it.getJSONArray("users").strings() }
            ?: throw Fail(404, "Samtalen findes ikke")
        fun notify(to: String, message: String) {
            if (to != myId) notifications.add(0, JSONObject().put("notification_id", "${notifications.size + 1}")
                .put("to", to).put("from", myId).put("message", message).put("time", now()).put("seen", "0"))
        }
        return when (route) {
            "auth/signout" -> { tokens.remove(token); null }
            "posts/newsfeed" -> JSONObject().put("posts", posts.ifEmpty { throw Fail(404, "Ingen opslag") }.array { p ->
                val author = user(p.getString("user_id"))
                val likes = p.getJSONArray("likes").strings()
                JSONObject().put("post_id", p["post_id"]).put("post_author_name", author["user_fullname"])
                    .put("post_author_picture", picture(author, "picture")).put("text", p["text"]).put("time", p["time"])
                    .put("photos", JSONArray(if (p.isNull("photo")) listOf() else listOf(JSONObject().put("source", picture(p, "photo")))))
                    .put("reactions_total_count", likes.size).put("comments", p["comments"]).put("i_react", myId in likes)
            })
            "posts/publish" -> {
                val id = "${(posts.maxOfOrNull { it.getString("post_id").toInt() } ?: 0) + 1}"
                posts.add(0, JSONObject().put("post_id", id).put("user_id", myId).put("text", body.optString("message"))
                    .put("time", now()).put("photo", JSONObject.NULL).put("likes", JSONArray()).put("comments", 0))
                JSONObject().put("post_id", id)
            }
            "posts/react" -> {
                val p = posts.find { it["post_id"] == body.optString("post_id") } ?: throw Fail(404, "Opslaget findes ikke")
                val likes = p.getJSONArray("likes").strings().toMutableSet()
                if (body.optString("action") == "unreact") likes.remove(myId)
                else if (likes.add(myId)) notify(p.getString("user_id"), "synes godt om dit opslag")
                p.put("likes", JSONArray(likes))
                JSONObject().put("reactions_total_count", likes.size).put("i_react", myId in likes)
            }
            "chat/conversations" -> JSONObject().put("conversations", conversations
                .filter { myId in it.getJSONArray("users").strings() }.ifEmpty { throw Fail(404, "Ingen samtaler") }.array { c ->
                    val other = user(c.getJSONArray("users").strings().first { it != myId })
                    val last = c.getJSONArray("messages").objects().last()
                    JSONObject().put("conversation_id", c["conversation_id"]).put("name", other["user_fullname"])
                        .put("picture", picture(other, "picture")).put("message", last["message"]).put("time", last["time"])
                        .put("seen", if (myId in c.getJSONArray("seen_by").strings()) "1" else "0")
                })
            "chat/messages" -> {
                val c = conversation(query["conversation_id"])
                if (myId !in c.getJSONArray("seen_by").strings()) c.getJSONArray("seen_by").put(myId)
                JSONObject().put("messages", c.getJSONArray("messages").objects().array { m ->
                    userOut(user(m.getString("user_id"))).put("message_id", m["message_id"]).put("message", m["message"]).put("time", m["time"])
                })
            }
            "chat/message" -> {
                val c = conversation(body.optString("conversation_id"))
                val messages = c.getJSONArray("messages")
                val id = "${messages.length() + 1}"
                messages.put(JSONObject().put("message_id", id).put("user_id", myId).put("message", body.optString("message")).put("time", now()))
                c.put("seen_by", JSONArray(listOf(myId)))
                c.getJSONArray("users").strings().forEach { notify(it, "har skrevet til dig") }
                JSONObject().put("message_id", id)
            }
            else -> JSONObject().put("notifications", notifications.filter { it["to"] == myId }
                .ifEmpty { throw Fail(404, "Ingen notifikationer") }.array { n ->
                    userOut(user(n.getString("from"))).put("notification_id", n["notification_id"])
                        .put("message", n["message"]).put("time", n["time"]).put("seen", n["seen"])
                })
        }
    }
}

/** Runs the stand-in on its own (-Dstandin.port, -Dcalrelio.api.key); prints its address and the seeded users' sign-in names. */
fun main() {
    val key = System.getProperty("calrelio.api.key", "dev-key")
    val server = ApiStandIn(System.getProperty("standin.port", "8080").toInt(), key)
    println("API stand-in at ${server.base} (key: $key)")
    for (u in server.users) println("  user: ${u["user_name"]} / ${u["email"]}")
}
