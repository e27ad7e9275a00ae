/*
 * Holds the route templates and the builders that fill them. Each template with a {placeholder}
 * pairs with a BASE constant and a builder that appends the value as a path segment or a query
 * parameter. The placeholder names must match EMAIL_ARG, CONVERSATION_ARG or CODE_ARG so that the
 * graph can read the values back.
 */
package uk.co.beltebex.cipher.ui.nav

import android.net.Uri

/** Navigation route templates. */
object Routes {
    const val VERIFY_EMAIL_BASE = "verify_email"
    const val VERIFY_EMAIL = "verify_email/{email}"
    const val FORGOT_PASSWORD = "forgot_password"
    const val CONVERSATIONS = "conversations"
    const val CONVERSATION_BASE = "conversation"
    const val CONVERSATION = "conversation/{conversationId}"
    const val EMAIL_ARG = "email"

    /** Builds a pre-bound verify-email route (the email is URL-encoded onto the path). */
    fun verifyEmail(email: String): String = "$VERIFY_EMAIL_BASE/${Uri.encode(email)}"

    const val FRIENDS = "friends"
    const val NEW_MESSAGE_BASE = "new_message"
    /**
     * The query form keeps code optional, so bare new_message still matches; for example,
     * newMessage("a b") gives new_message?code=a%20b.
     */
    const val NEW_MESSAGE = "new_message?code={code}" // optional code argument
    const val CODE_ARG = "code"

    /** Builds a new-message route, adding the code argument only when it is not blank. */
    fun newMessage(code: String? = null): String =
        if (code.isNullOrBlank()) NEW_MESSAGE_BASE else "$NEW_MESSAGE_BASE?$CODE_ARG=${Uri.encode(code)}"
    const val NEW_GROUP = "new_group"
    const val CONVERSATION_ARG = "conversationId"
    const val CONVERSATION_SETTINGS_BASE = "conversation_settings"
    const val CONVERSATION_SETTINGS = "conversation_settings/{conversationId}"
    const val CHAT_MEDIA_BASE = "chat_media"
    const val CHAT_MEDIA = "chat_media/{conversationId}"
    const val CHAT_SEARCH_BASE = "chat_search"
    const val CHAT_SEARCH = "chat_search/{conversationId}"
    const val SAFETY_NUMBER_BASE = "safety_number"
    const val SAFETY_NUMBER = "safety_number/{conversationId}"
    const val P2P_BASE = "p2p"
    const val P2P = "p2p/{conversationId}"
    const val ARCHIVED = "archived"
    const val SETTINGS = "settings"
    const val LOGIN = "login"

    /**
     * The id is inserted as given, without URL-encoding, and the same holds for the four builders
     * below.
     */
    fun conversation(conversationId: String): String = "$CONVERSATION_BASE/$conversationId"

    fun conversationSettings(conversationId: String): String = "$CONVERSATION_SETTINGS_BASE/$conversationId"
    fun chatMedia(conversationId: String): String = "$CHAT_MEDIA_BASE/$conversationId"
    fun chatSearch(conversationId: String): String = "$CHAT_SEARCH_BASE/$conversationId"
    fun safetyNumber(conversationId: String): String = "$SAFETY_NUMBER_BASE/$conversationId"
    fun p2p(conversationId: String): String = "$P2P_BASE/$conversationId"
}
