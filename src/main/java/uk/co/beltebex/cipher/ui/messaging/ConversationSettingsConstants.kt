package uk.co.beltebex.cipher.ui.messaging

/**
 * isGroup compares type to this; any other value isn't a group.
 */
const val CONVERSATION_TYPE_GROUP = "group"

private const val WALLPAPER_PREVIEW_DIM = 480
