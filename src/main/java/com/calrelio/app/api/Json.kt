package com.calrelio.app.api

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject

// Parsing tolerante de las respuestas: cada tipo de objeto se localiza en una clave
// conocida (posts:[...], messages:[...], ...) y los campos se leen con listas de claves alternativas.
// Si no encuentra el listado, devuelve listas vacías.
object Json {

    /**
     * Returns the first key whose value is neither blank nor the literal text "null", since
     * optString turns a JSON null into "null"; returns "" when no key matches, never null.
     */
    fun JSONObject.str(vararg keys: String): String {
        for (k in keys) {
            val v = optString(k, "")
            if (v.isNotBlank() && v != "null") return v
        }
        return ""
    }

    // Quita las etiquetas html y recorta espacios.
    fun stripHtml(s: String): String =
        Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /** Extrae el array bajo alguna de las claves indicadas (o el array raíz). */
    fun findArray(data: Any?, vararg preferred: String): JSONArray {
        findArrayDeep(data, preferred.toList(), 0)?.let { return it }
        return JSONArray()
    }

    /**
     * Localiza un array de objetos: primero bajo las claves preferidas, luego el primer array
     * de objetos de este nivel y, si no hay, busca recursivamente hasta profundidad 4.
     */
    private fun findArrayDeep(data: Any?, preferred: List<String>, depth: Int): JSONArray? {
        // Caps recursion at depth 4 so a deeply nested or large response cannot make the search
        // walk every branch.
        if (depth > 4) return null
        when (data) {
            is JSONArray -> {
                // Un array de objetos es el listado real; en la raíz se acepta cualquier array.
                // Fuera de la raíz, un array primitivo se ignora.
                val isObjArray = data.length() > 0 && data.opt(0) is JSONObject
                // At the root any array is returned, even empty or primitive, so a bare list
                // response is kept as is.
                return if (isObjArray || depth == 0) data else null
            }
            is JSONObject -> {
                // Preferred keys win even when the array is empty or holds primitives, so an empty
                // "posts" yields an empty list instead of some other array.
                for (k in preferred) {
                    when (val v = data.opt(k)) {
                        is JSONArray -> return v
                        is JSONObject -> objectValuesAsArray(v)?.let { return it }
                    }
                }
                // Keys are copied once because both passes below iterate them; a direct sibling
                // array of objects beats anything nested deeper.
                val keys = data.keys().asSequence().toList()
                for (k in keys) {
                    val v = data.opt(k)
                    if (v is JSONArray && v.length() > 0 && v.opt(0) is JSONObject) return v
                }
                for (k in keys) {
                    // Depth-first: the first match in key order wins, so a nested array in an
                    // earlier key hides a later one.
                    findArrayDeep(data.opt(k), preferred, depth + 1)?.let { return it }
                }
            }
        }
        return null
    }

    /** Convierte { "1": {...}, "2": {...} } en un array con los valores que son objetos. */
    private fun objectValuesAsArray(o: JSONObject): JSONArray? {
        val arr = JSONArray()
        val keyIterator = o.keys()
        while (keyIterator.hasNext()) {
            val cand = o.opt(keyIterator.next())
            if (cand is JSONObject) arr.put(cand)
        }
        // Returns null for an object with no object values so the next preferred key is tried.
        return if (arr.length() > 0) arr else null
    }

    /**
     * Non-object elements are skipped silently, so mixed arrays lose their primitive entries.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    fun posts(data: Any?): List<Post> =
            findArray(data, "posts", "newsfeed", "items").objects().map {
                // el modelo guarda UNA imagen (campo imageUrl); usar la primera de photos[].
                val firstImage = it.optJSONArray("photos")?.optJSONObject(0)
                    ?.let { p -> p.str("source", "url").ifBlank { null } }
                Post(
                    id = it.str("post_id", "id"),
                    author = it.str("post_author_name", "user_fullname", "user_name", "page_title", "group_title"),
                    authorAvatar = it.str("post_author_picture", "user_picture").ifBlank { null },
                    text = stripHtml(it.str("text_plain", "text", "post_text")),
                    time = it.str("time", "created_at"),
                    imageUrl = firstImage,
                    reactions = it.str("reactions_total_count", "likes", "reactions_count").ifBlank { "0" },
                    comments = it.str("comments", "comments_count").ifBlank { "0" },
                    iReacted = it.optBoolean("i_react", false)
                )
            }

    fun conversations(data: Any?): List<Conversation> =
            findArray(data, "conversations").objects().map {
                Conversation(
                    id = it.str("conversation_id", "id"),
                    name = stripHtml(it.str("name", "name_html", "user_fullname", "user_name")),
                    avatar = it.str("picture", "user_picture").ifBlank { null },
                    lastMessage = stripHtml(it.str("message", "last_message", "text")),
                    time = it.str("time", "last_message_time"),
                    unread = it.str("seen") == "0"
                )
            }

    fun messages(data: Any?, myUserId: String?): List<Message> =
            findArray(data, "messages").objects().map {
                val fromId = it.str("user_id")
                Message(
                    id = it.str("message_id", "id"),
                    author = it.str("user_fullname", "user_name"),
                    avatar = it.str("user_picture").ifBlank { null },
                    text = stripHtml(it.str("message", "text")),
                    time = it.str("time"),
                    mine = (myUserId != null && fromId == myUserId) || it.str("position") == "right"
                )
            }

    fun notifications(data: Any?): List<Notification> =
            findArray(data, "notifications").objects().map {
                Notification(
                    id = it.str("notification_id", "id"),
                    author = it.str("user_fullname", "user_name"),
                    avatar = it.str("user_picture").ifBlank { null },
                    text = stripHtml(it.str("full_message", "message", "text")),
                    time = it.str("time"),
                    seen = it.str("seen") != "0"
                )
            }

    fun me(data: Any?): Me? {
        val o = data as? JSONObject ?: return null
        // Accepts both a wrapped {"user": {...}} and a bare user object.
        val user = o.optJSONObject("user") ?: o
        val id = user.str("user_id", "id")
        // Without an id there is no usable user, so the result is null rather than a partial Me.
        if (id.isBlank()) return null
        return Me(
            id = id,
            name = user.str("user_fullname", "user_firstname", "user_name"),
            username = user.str("user_name"),
            avatar = user.str("user_picture").ifBlank { null }
        )
    }

    /** Localiza el token por claves conocidas o buscando recursivamente en objetos anidados. */
    fun findToken(root: JSONObject?): String? {
        if (root == null) return null
        val keys = listOf("token", "auth_token", "jwt", "access_token", "user_token")
        // Checks all known keys at one level before descending, so a shallow token beats a deeper
        // one; arrays are not searched.
        fun scan(o: JSONObject): String? {
            for (k in keys) {
                val v = o.optString(k)
                if (v.isNotBlank() && v != "null") return v
            }
            val keyIterator = o.keys()
            while (keyIterator.hasNext()) {
                val child = o.opt(keyIterator.next())
                if (child is JSONObject) scan(child)?.let { return it }
            }
            return null
        }
        return scan(root)
    }
}
