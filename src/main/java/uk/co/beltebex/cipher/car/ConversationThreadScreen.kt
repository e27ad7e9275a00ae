/*
 * Shows the last five messages of one conversation as a single list item. The init coroutine reads
 * one snapshot of the messages flow, falling back to an empty list on failure, then invalidates so
 * onGetTemplate replaces the loading list. This fetch runs whether or not the app is locked; the
 * lock is checked only when rendering.
 */
package uk.co.beltebex.cipher.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.messaging.DecryptedMessage

class ConversationThreadScreen(
    carContext: CarContext,
    private val conversationId: String,
    private val peerName: String,
) : Screen(carContext) {

    private val deps = carDeps(carContext)
    /**
     * Null until the init coroutine finishes, which keeps the loading list on screen.
     */
    private var messages: List<DecryptedMessage>? = null

    private companion object {
        const val MAX_MESSAGES = 5
    }

    init {
        lifecycleScope.launch {
            messages = runCatching {
                // Only the current snapshot is read; with 8 stored messages, takeLast keeps the
                // last 5.
                deps.messaging().observeMessages(conversationId).first().takeLast(MAX_MESSAGES)
            }.getOrDefault(emptyList())
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        // Checked on every render, so locking hides messages that were already loaded.
        if (isLocked(deps)) return lockedTemplate()

        val header = Header.Builder()
            .setStartHeaderAction(Action.BACK)
            .setTitle(peerName)
            .build()

        val msgs = messages ?: return ListTemplate.Builder()
            .setHeader(header).setLoading(true).build()

        val self = selfPerson(deps.tokenStore())
        // Always built as a one-to-one item, with peerName used as both the title and the peer
        // name.
        val item = buildConversationItem(
            scope = lifecycleScope,
            deps = deps,
            self = self,
            conversationId = conversationId,
            name = peerName,
            isGroup = false,
            peerName = peerName,
            messages = msgs,
        )

        return ListTemplate.Builder()
            .setHeader(header)
            .setSingleList(ItemList.Builder().addItem(item).build())
            .build()
    }
}
