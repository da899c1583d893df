/*
 * Holds the signed-in user built by Json.me, which returns null instead when the id is blank.
 */
package com.calrelio.app.api

data class Me(
    val id: String, val name: String, val username: String, val avatar: String?
)
