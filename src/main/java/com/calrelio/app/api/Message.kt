/*
 * Chat message; mine is true when user_id matches the given user id or position is "right".
 */
package com.calrelio.app.api

data class Message(
    val id: String, val author: String, val avatar: String?,
    val text: String, val time: String, val mine: Boolean
)
