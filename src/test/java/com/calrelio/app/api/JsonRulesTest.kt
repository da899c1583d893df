package com.calrelio.app.api

import com.calrelio.app.api.Json.str
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the lists, sign-in and session rest on. */
class JsonRulesTest {
    /**
     * Collects the "id" of each object in the array that findArray picks.
     */
    private fun ids(data: Any?, vararg keys: String) =
        Json.findArray(data, *keys).let { a -> (0 until a.length()).map { a.getJSONObject(it).str("id") } }

    @Test fun arraySearch() {
        // A preferred key wins even when its array is empty.
        assertEquals(emptyList<String>(), ids(JSONObject("""{"posts":[],"other":[{"id":"x"}]}"""), "posts"))
        // A bare root array is the list.
        assertEquals(listOf("a"), ids(JSONArray("""[{"id":"a"}]""")))
        // Without the preferred key the search goes into nested objects.
        assertEquals(listOf("b"), ids(JSONObject("""{"data":{"inner":{"list":[{"id":"b"}]}}}"""), "posts"))
        // An object of objects under a preferred key becomes an array of its values.
        assertEquals(listOf("c", "d"), ids(JSONObject("""{"posts":{"1":{"id":"c"},"2":{"id":"d"}}}"""), "posts"))
        // A nested array of primitives is no list.
        assertEquals(0, Json.findArray(JSONObject("""{"x":{"tags":[1,2]}}""")).length())
    }

    @Test fun strSkipsNullAndBlank() {
        // Null, the string "null" and blank are all skipped. str returns the first remaining
        // value, or "" when none is left.
        val o = JSONObject("""{"a":null,"b":"null","c":" ","d":"value"}""")
        assertEquals("value", o.str("a", "b", "c", "d"))
        assertEquals("", o.str("a", "b", "missing"))
    }

    @Test fun tokenShallowFirst() {
        val root = JSONObject("""{"data":{"token":"deep"},"auth_token":"shallow"}""")
        // A top-level token wins over a nested one even when the nested one comes first.
        assertEquals("shallow", Json.findToken(root))
        assertEquals("deep", Json.findToken(JSONObject("""{"data":{"user":{},"x":{"token":"deep"}}}""")))
        // The string "null" counts as no token.
        assertNull(Json.findToken(JSONObject("""{"token":"null"}""")))
    }

    @Test fun meNeedsAnId() {
        // Without an id, me gives null even when there is a name. A numeric id comes back as the
        // string "7".
        assertNull(Json.me(JSONObject("""{"user":{"user_name":"ann"}}""")))
        assertEquals("7", Json.me(JSONObject("""{"user":{"user_id":7,"user_name":"ann"}}"""))?.id)
    }
}
