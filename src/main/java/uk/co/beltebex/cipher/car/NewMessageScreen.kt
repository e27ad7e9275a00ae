/*
 * Shows a car screen for picking a friend to start a direct message with. On creation it loads the
 * friend list once in the background, leaving it null until done, then calls invalidate so
 * onGetTemplate redraws. That redraw shows a loading list while null, a message when empty, and
 * otherwise one row per friend. Tapping a row starts a direct conversation and pushes its thread
 * screen, or shows a toast if that fails.
 */
package uk.co.beltebex.cipher.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uk.co.beltebex.cipher.data.dto.PublicProfileDto

/**
 * New-DM contact picker. Lists the user's friends and starts a direct conversation
 * through the shared repository.
 */
class NewMessageScreen(carContext: CarContext) : Screen(carContext) {

    private val deps = carDeps(carContext)
    /**
     * Null means still loading. An empty list means loaded with no friends, which also covers a
     * failed fetch, since failures become an empty list.
     */
    private var contacts: List<PublicProfileDto>? = null

    init {
        lifecycleScope.launch {
            contacts = deps.repository().friends().getOrElse { emptyList() }
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        if (isLocked(deps)) return lockedTemplate()

        val header = Header.Builder()
            .setStartHeaderAction(Action.BACK)
            .setTitle("New message")
            .build()

        val all = contacts ?: return ListTemplate.Builder().setLoading(true).setHeader(header).build()
        if (all.isEmpty()) {
            return MessageTemplate.Builder("No contacts to message yet.").setHeader(header).build()
        }

        val list = ItemList.Builder()
        for (contact in all) {
            // Falls back to a fixed label when there is no display name, and the same label is
            // passed on as the thread screen's title.
            val name = contact.display_name ?: "Cipher user"
            list.addItem(
                Row.Builder().setTitle(name).setOnClickListener { openDirect(contact.account_id, name) }.build(),
            )
        }

        return ListTemplate.Builder()
            .setHeader(header)
            .setSingleList(list.build())
            .build()
    }

    private fun openDirect(accountId: String, displayName: String) {
        if (isLocked(deps)) return
        lifecycleScope.launch {
            val result = deps.repository().startDirectByAccountId(accountId)
            result.getOrNull()?.let { dm -> screenManager.push(ConversationThreadScreen(carContext, dm.id, displayName)) }
            result.exceptionOrNull()?.let {
                // An HTTP 403 gets a specific message. Any other failure, including non-HTTP
                // exceptions, gets the generic one.
                val msg = if ((it as? HttpException)?.code() == 403) "You're not connected to them" else "Couldn't start chat"
                CarToast.makeText(carContext, msg, CarToast.LENGTH_SHORT).show()
            }
        }
    }
}
