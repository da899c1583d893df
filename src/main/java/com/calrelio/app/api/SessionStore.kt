package com.calrelio.app.api

import android.content.Context

/** The signed-in session, kept in SharedPreferences so that a restart stays signed in. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()
    var userId: String?
        get() = prefs.getString("userId", null)
        set(value) = prefs.edit().putString("userId", value).apply()
    var userName: String?
        get() = prefs.getString("userName", null)
        set(value) = prefs.edit().putString("userName", value).apply()

    /**
     * Also drops the remembered routes, as they live in the same preferences file.
     */
    fun clear() = prefs.edit().clear().apply()

    /** Remembers the route that gave items for a list kind ("feed", "chat", "notifs"). */
    fun setWorkingRoute(kind: String, route: String) = prefs.edit().putString("route.$kind", route).apply()
}
