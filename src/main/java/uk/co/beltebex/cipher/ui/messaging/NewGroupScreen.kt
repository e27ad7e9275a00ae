/*
 * Renders the group-creation form from NewGroupViewModel's state flow and sends every edit back to
 * the view model. Typing calls onName, tapping a friend row or its checkbox calls toggle with that
 * friend's account id, and the button calls create. The screen holds no state of its own, so
 * everything it shows comes from the view model's state. The member area shows a progress bar
 * while loading, then a hint if the friend list is empty, otherwise the list itself. Once the
 * state carries a created conversation id, the effect passes it to onConversationCreated.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Name a group, tick the friends to add, and create it; the new chat then opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupScreen(
    onConversationCreated: (String) -> Unit,
    model: NewGroupViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state,
    // and resumes with the latest state when it returns.
    val state by model.state.collectAsStateWithLifecycle()

    // Keyed on the id, so the created chat opens once.
    LaunchedEffect(state.createdConversationId) {
        // The id is null until a group exists, so the effect does nothing on first composition or
        // whenever the id is null.
        state.createdConversationId?.let(onConversationCreated)
    }

    Scaffold(topBar = { TopAppBar(title = { Text("New group") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = state.name,
                onValueChange = model::onName,
                label = { Text("Group name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // The count is the size of the selected id set, so ticking two friends reads "Members
            // (2 selected)".
            Text("Members (${state.selected.size} selected)", style = MaterialTheme.typography.titleSmall)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // loading covers the friend list; creating covers the create request.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The branches are checked in order, so an empty friend list shows the hint only
                // after loading is false, not while the list is still being fetched.
                when {
                    state.loading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                    state.friends.isEmpty() -> Text(
                        "Add friends first; a group is started with your friends.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    else -> LazyColumn {
                        // Each row is keyed by account_id, so rows keep their identity if the list
                        // changes; LazyColumn requires keys to be unique, so a repeated account id
                        // would fail.
                        items(state.friends, key = { it.account_id }) { friend ->
                            Row(
                                Modifier.fillMaxWidth().clickable { model.toggle(friend.account_id) }.padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The row and the checkbox both call toggle and ignore the
                                // checkbox's new value, so toggle alone decides membership and
                                // checked always reflects state.selected.
                                Checkbox(
                                    checked = friend.account_id in state.selected,
                                    onCheckedChange = { model.toggle(friend.account_id) },
                                )
                                Text(friend.display_name ?: "Cipher user")
                            }
                        }
                    }
                }
            }
            // canCreate alone decides whether the button is enabled, while the label follows
            // creating, so both flags must come from the view model.
            Button(onClick = model::create, enabled = state.canCreate, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.creating) "Creating…" else "Create group")
            }
        }
    }
}
