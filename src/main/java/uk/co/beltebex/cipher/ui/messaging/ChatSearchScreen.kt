/*
 * Lists the messages from ConversationSettingsViewModel whose text contains the typed query. The
 * query survives recreation through rememberSaveable, and the hits are filtered again from the
 * current message list on every recomposition. Each row looks up its sender among state.members by
 * account id and formats the creation time with the device's date settings. Tapping a hit calls
 * onOpenChat with no argument, so the hit itself is not passed on.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Searches this chat's stored messages for a text, ignoring case. Each hit shows its sender (from
 * the chat's members) and time; tapping one goes back to the chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSearchScreen(
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    model: ConversationSettingsViewModel = hiltViewModel(),
) {
    // Sender names come from state and message texts come from messages, and a change in either
    // flow recomposes the list.
    val state by model.state.collectAsStateWithLifecycle()
    val messages by model.messages.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    // A blank query lists nothing.
    val hits = if (query.isBlank()) emptyList() else messages.filter { it.text.contains(query, ignoreCase = true) }

    Scaffold(topBar = { TopAppBar(title = { Text("Search") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search messages") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The "No messages match" note appears only for a non-blank query, so a blank query
            // shows neither hits nor the note.
            if (query.isNotBlank() && hits.isEmpty()) Text("No messages match", Modifier.padding(top = 16.dp))
            LazyColumn {
                // Rows are keyed by messageId so they keep their identity as hits change, and a
                // LazyColumn requires each key in hits to be unique.
                items(hits, key = { it.messageId }) { m ->
                    val member = state.members.firstOrNull { it.account_id == m.senderAccountId }
                    // Your own messages read "You". Otherwise the sender is the member's nickname,
                    // then their display_name, then "Member" when no member matches or both names
                    // are null.
                    val sender = if (m.mine) "You" else member?.nickname ?: member?.display_name ?: "Member"
                    // createdAt is passed to DateUtils as epoch milliseconds and shown with both
                    // date and time.
                    val time = DateUtils.formatDateTime(
                        context, m.createdAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME,
                    )
                    // The whole row is clickable, and onOpenChat receives no message id.
                    ListItem(
                        headlineContent = { Text(m.text) },
                        supportingContent = { Text("$sender · $time") },
                        modifier = Modifier.clickable(onClick = onOpenChat),
                    )
                }
            }
        }
    }
}
