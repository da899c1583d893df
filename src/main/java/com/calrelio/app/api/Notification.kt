/*
 * Notification entry; seen is false only when the source "seen" field is exactly "0".
 */
package com.calrelio.app.api

data class Notification(
    val id: String, val author: String, val avatar: String?,
    val text: String, val time: String, val seen: Boolean
)
