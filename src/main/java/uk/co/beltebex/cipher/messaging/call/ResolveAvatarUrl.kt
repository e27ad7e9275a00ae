package uk.co.beltebex.cipher.messaging.call

/**
 * Fetches the avatar URL for a conversation from the server bootstrap.
 * Returns null if the conversation is unknown or the request fails.
 */
internal suspend fun resolveAvatarUrl(manager: CallManager, conversationId: String): String? = runCatching {
    // A known conversation with no avatar_url also yields null, the same as a failure.
    manager.api.bootstrap().conversations.firstOrNull { it.id == conversationId }?.avatar_url
}.getOrNull()
