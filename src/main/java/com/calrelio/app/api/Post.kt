package com.calrelio.app.api

/**
 * A news-feed post from Json.posts; reactions and comments are the counts as the server gives them.
 */
data class Post(
    val id: String, val author: String, val authorAvatar: String?,
    val text: String, val time: String, val imageUrl: String?,
    val reactions: String, val comments: String, val iReacted: Boolean
)
