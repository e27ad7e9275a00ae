package uk.co.beltebex.cipher.ui.messaging

/**
 * Multi-select state threaded into each message row: whether selection mode is [active],
 * whether this row is [selected], and the row's toggle and long-press callbacks.
 */
internal data class MessageSelection(
    val active: Boolean,
    val selected: Boolean,
    val onToggle: () -> Unit,
    val onLongPress: () -> Unit,
)
