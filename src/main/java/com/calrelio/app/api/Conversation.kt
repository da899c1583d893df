package com.calrelio.app.api

/** Summary of a chat conversation. */
data class Conversation(
    val id: String,
    val name: String,
    val avatar: String?,
    val lastMessage: String,
    val time: String,
    val unread: Boolean
)
