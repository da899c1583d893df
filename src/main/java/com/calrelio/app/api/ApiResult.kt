package com.calrelio.app.api

import org.json.JSONObject

/** Parsed result of an API call. */
data class ApiResult(
    val ok: Boolean,
    val httpCode: Int,
    val json: JSONObject?,        // full envelope, when the response is JSON
    val raw: String,              // raw response body
    val message: String           // best human message
) {
    /** Convenience: the `data` field of the JSON envelope, when present. */
    val data: Any? get() = json?.opt("data")
}
