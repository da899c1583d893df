package com.calrelio.app.api

/**
 * Endpoint paths of the API.
 */
object ApiRoutes {
    // Bootstrap and Authentication
    const val APP_SETTINGS     = "app/settings"
    const val APP_LANGUAGES    = "app/languages"
    const val APP_COUNTRIES    = "app/countries"
    const val APP_GENDERS      = "app/genders"
    const val APP_STATIC_PAGES = "app/static_pages"
    
    const val AUTH_SIGNIN      = "auth/signin"
    const val AUTH_SIGNOUT     = "auth/signout"
    const val AUTH_TWO_FACTOR  = "auth/two_factor_authentication"
    const val APP_CONTACT_US   = "app/contact_us"
    const val DATA_RESET       = "data/reset"

    // Login Request Field Keys
    const val FIELD_LOGIN_USER = "username_email"
    const val FIELD_LOGIN_PASS = "password"

    // Newsfeed, Posting, and Reactions
    const val POSTS_NEWSFEED   = "posts/newsfeed" // ?offset=0
    const val POSTS_REACT      = "posts/react"
    const val POSTS_PUBLISH    = "posts/publish"

    // Chats, Messages, and Interactions
    const val CHAT_CONTACTS      = "chat/contacts"
    const val CHAT_CONVERSATIONS = "chat/conversations" // ?offset=0
    const val CHAT_MESSAGES      = "chat/messages"
    const val CHAT_SEND          = "chat/message"
    const val CHAT_TYPING        = "chat/reactions/typing"
    const val CHAT_SEEN          = "chat/reactions/seen"

    // Notifications
    const val NOTIFICATIONS      = "notifications" // ?offset=0

    /**
     * Route of a single static application page.
     */
    fun appStaticPage(pageUrl: String): String = "$APP_STATIC_PAGES/$pageUrl"

    // Route and query pairs for the paged lists.
    val NEWSFEED_CANDIDATES = listOf(Pair(POSTS_NEWSFEED, mapOf("offset" to "0")))
    val CONVERSATIONS_CANDIDATES = listOf(Pair(CHAT_CONVERSATIONS, mapOf("offset" to "0")))
    val NOTIFICATIONS_CANDIDATES = listOf(Pair(NOTIFICATIONS, mapOf("offset" to "0")))
}
