/*
 * Shows the car home list of conversations. Unless the app is locked, construction launches a
 * coroutine on the screen's lifecycle that fetches conversation summaries and a one-time snapshot
 * of each conversation's messages, stores them in loaded and calls invalidate. onGetTemplate then
 * returns one of four templates: the locked template, a loading list, an empty-state message, or
 * one item per conversation built by buildConversationItem. The header's New action pushes
 * NewMessageScreen.
 */
package uk.co.beltebex.cipher.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.messaging.DecryptedMessage

/**
 * Up to 10 conversations, each with its last 5 messages, fetched once at creation, or at the
 * first template after an unlock when created while locked.
 */
class ConversationListScreen(carContext: CarContext) : Screen(carContext) {

    private val deps = carDeps(carContext)
    /**
     * Null means the fetch has not finished, so a loading list is shown; an empty list means it
     * finished with nothing or the bootstrap call failed.
     */
    private var loaded: List<ConvData>? = null
    /** The fetch, once started; null while nothing was fetched because the app was locked. */
    private var loading: Job? = null

    private companion object {
        const val MAX_CONVERSATIONS = 10
        const val MAX_MESSAGES = 5
    }

    private data class ConvData(val summary: ConversationSummaryDto, val messages: List<DecryptedMessage>)

    init { load() }

    private fun load() {
        if (isLocked(deps)) return
        loading = lifecycleScope.launch {
            // A failed bootstrap becomes an empty list, which shows "No conversations yet."
            // instead of throwing; each conversation's message read fails separately to an empty
            // message list.
            loaded = runCatching { deps.api().bootstrap().conversations }
                .getOrDefault(emptyList())
                .take(MAX_CONVERSATIONS)
                .map { conv ->
                    ConvData(
                        summary = conv,
                        messages = runCatching {
                            // first() takes only the flow's current value, so later messages do
                            // not update this screen; of 12 messages, takeLast keeps the last 5.
                            deps.messaging().observeMessages(conv.id).first().takeLast(MAX_MESSAGES)
                        }.getOrDefault(emptyList()),
                    )
                }
            // The host has already received the loading template, and without invalidate it would
            // keep showing the spinner.
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        if (isLocked(deps)) return lockedTemplate()
        // Starts the fetch that was skipped while locked; load sets loading before returning, so
        // later templates do not start a second fetch.
        if (loading == null) load()

        val header = Header.Builder()
            .setStartHeaderAction(Action.APP_ICON)
            .setTitle("Cipher")
            .addEndHeaderAction(
                Action.Builder()
                    .setTitle("New")
                    .setOnClickListener { screenManager.push(NewMessageScreen(carContext)) }
                    .build()
            )
            .build()

        val convs = loaded ?: return ListTemplate.Builder()
            .setHeader(header).setLoading(true).build()

        if (convs.isEmpty()) {
            return MessageTemplate.Builder("No conversations yet.")
                .setHeader(header).build()
        }

        val self = selfPerson(deps.tokenStore())
        val list = ItemList.Builder().apply {
            convs.forEach { (conv, messages) ->
                val name = conv.name ?: conv.other_display_name ?: "Conversation"
                // The title prefers the conversation name, then the other member's display name,
                // then "Conversation"; the peer name prefers the display name and falls back to
                // that title.
                val peerName = conv.other_display_name ?: name
                addItem(buildConversationItem(
                    scope = lifecycleScope,
                    deps = deps,
                    self = self,
                    conversationId = conv.id,
                    name = name,
                    isGroup = conv.type == "group",
                    peerName = peerName,
                    messages = messages,
                ))
            }
        }.build()

        return ListTemplate.Builder()
            .setHeader(header)
            .setSingleList(list)
            .build()
    }
}
