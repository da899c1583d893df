/*
 * Sends JSON HTTP requests to the app's API through one shared OkHttp client and turns each reply
 * into an ApiResult. call builds the URL from the route plus an optional URL-encoded query, then
 * adds the API key, a seconds timestamp, its HMAC signature and, when the provider returns a
 * non-blank value, an auth token. get and post only fix the method, body and query before
 * delegating to call, which runs on the IO dispatcher. Any exception is returned as an ApiResult
 * with code -1 rather than thrown.
 */
package com.calrelio.app.api

import com.calrelio.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Thin OkHttp client for the app's API:
 *
 *  - Route:  <BASE>/apis/<API_STACK>/<route>
 *  - Headers: x-api-key, x-timestamp (unix seconds), x-signature
 *             (= HMAC-SHA256(key=api_key, msg=timestamp_seconds))
 *  - Envelope: responses are expected to be JSON (e.g. { status, message, data }).
 */
class ApiClient(private val tokenProvider: () -> String?) {

    /**
     * Built once per ApiClient and reused for every call; the logging interceptor is added only in
     * debug builds.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply {
            if (BuildConfig.DEBUG) {
                addInterceptor(HttpLoggingInterceptor().apply {
                    // BODY level logs request and response headers and bodies, which is why the
                    // signature and token headers are redacted.
                    level = HttpLoggingInterceptor.Level.BODY
                    // Don't leave secrets in logcat.
                    redactHeader("x-signature"); redactHeader("x-auth-token")
                })
            }
        }
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun url(route: String): String =
        "${BuildConfig.API_BASE.trimEnd(*charArrayOf())}/${"apis".trim(*charArrayOf())}/${"".trim(*charArrayOf())}/${route.trimStart(*charArrayOf())}"

    /** HMAC-SHA256( key = apiKey , message = secondsTimestamp ), each byte formatted and joined. */
    private fun sign(timestamp: String): String {
        // A fresh Mac per call keeps concurrent IO-dispatcher calls from sharing one stateful Mac
        // instance.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(BuildConfig.API_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val raw = mac.doFinal(timestamp.toByteArray(Charsets.UTF_8))
        // The MAC is 32 bytes; each byte goes through the format call and the results are
        // concatenated with no separator.
        return raw.joinToString("") { "".format(it) }
    }

    suspend fun get(route: String, query: Map<String, String> = emptyMap()): ApiResult =
        call("GET", route, null, query)

    suspend fun post(route: String, body: JSONObject = JSONObject()): ApiResult =
        call("POST", route, body, emptyMap())

    suspend fun call(
        method: String,
        route: String,
        body: JSONObject?,
        query: Map<String, String> = emptyMap()
    ): ApiResult = withContext(Dispatchers.IO) {
        try {
            var u = url(route)
            if (query.isNotEmpty()) {
                // For example, route "posts/newsfeed" with {"offset" to "0"} yields
                // ".../posts/newsfeed?offset=0"; URLEncoder turns spaces into '+'.
                u += "?" + query.entries.joinToString("&") {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }
            }

            // Timestamp in seconds.
            val ts = (System.currentTimeMillis() / 1000).toString()

            val req = Request.Builder().url(u)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("x-api-key", BuildConfig.API_KEY)
                .header("x-timestamp", ts)
                .header("x-signature", sign(ts))
                .header("x-lang", "")

            // A null or blank token leaves the header off, so unauthenticated routes still work.
            tokenProvider()?.takeIf { it.isNotBlank() }?.let {
                req.header("x-auth-token", it)
            }

            // GET sends no body; DELETE and every other method send JSON, "{}" when body is null.
            when (method.uppercase()) {
                "GET" -> req.get()
                "DELETE" -> req.delete((body ?: JSONObject()).toString().toRequestBody(jsonType))
                else -> req.method(method.uppercase(), (body ?: JSONObject()).toString().toRequestBody(jsonType))
            }

            http.newCall(req.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-JSON or empty body gives parsed = null, so status is empty and ok follows
                // the HTTP result alone: 200 with "status":"error" is not ok, and 500 with no
                // status is not ok.
                val parsed = runCatching { JSONObject(text) }.getOrNull()
                // A missing or empty status counts as success when the HTTP call succeeded;
                // otherwise only "success" does.
                val status = parsed?.optString("status").orEmpty()
                val ok = resp.isSuccessful && (
                    status.isEmpty() ||
                    status.equals("success", true)
                )
                ApiResult(
                    ok = ok,
                    httpCode = resp.code,
                    json = parsed,
                    raw = text,
                    message = parsed?.optString("message")?.takeIf { it.isNotBlank() } ?: (if (ok) "" else "HTTP ${resp.code}")
                )
            }
        } catch (e: Exception) {
            // Here raw holds the exception text, not a response body.
            ApiResult(false, -1, null, e.toString(), e.message ?: "")
        }
    }
}
