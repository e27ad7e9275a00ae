/*
 * Shows the friends screen: an add-a-friend card, incoming and sent requests, and the friend list,
 * all drawn from one state flow of FriendsViewModel. Each button forwards a request or account id
 * to a view-model method; the screen never changes the lists itself and only redraws when new
 * state arrives. A QR scan result goes to the view model, and the same scan launcher and state
 * handle are also given to AddFriendItem. When the state carries a started conversation id, the
 * screen calls onOpenConversation and then tells the view model the id has been consumed.
 */
package uk.co.beltebex.cipher.ui.friends

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import uk.co.beltebex.cipher.data.dto.FriendRequestDto
import uk.co.beltebex.cipher.data.dto.PublicProfileDto

/**
 * Friends screen:
 *  - Add a friend by scanned QR (JourneyApps) or typed code, previewed before sending
 *  - Incoming requests
 *  - Outgoing requests
 *  - Friends list
 *
 * When the view model exposes [FriendsUiState.startedConversationId], the screen
 * navigates to that conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit = {},
    viewModel: FriendsViewModel = hiltViewModel(),
) {
    // Both the State holder and a delegated read of it are kept: the holder is handed to
    // AddFriendItem, while `state` gives plain reads in this body.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState

    // A cancelled scan returns null contents, so only a real scanned string reaches onScanned.
    // Because of this null check, backing out of the scanner changes nothing.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(viewModel::onScanned)
    }

    // Open the conversation once the view model reports one as started.
    val started = state.startedConversationId
    // The effect is keyed on the id, so it runs again only when the id changes; a null id does
    // nothing. Navigation happens before consumeStarted, so the id is reported back only after the
    // callback has run.
    LaunchedEffect(started) {
        state.startedConversationId?.let {
            onOpenConversation(it)
            viewModel.consumeStarted()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Friends") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The lazy item scope is captured here because the value returned by AddFriendItem
                // is invoked with it further down, inside the Card and Column, where `this` no
                // longer refers to that scope.
                val itemScope = this
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Add a friend", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Scan a friend's QR code or type their code, then send a request.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The scanner only decodes QR codes, stays silent and may rotate, and
                            // its result comes back through scanLauncher above.
                            Button(onClick = {
                                scanLauncher.launch(
                                    ScanOptions()
                                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                        .setPrompt("Scan a Cipher friend QR")
                                        .setBeepEnabled(false)
                                        .setOrientationLocked(false),
                                )
                            }) { Text("Scan QR") }
                            Spacer(Modifier.size(8.dp))
                            // The spinner shows while a lookup, request or chat start is in flight.
                            if (state.busy) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                        // Code field, preview, "Send friend request" and the view model's messages.
                        AddFriendItem(viewModel, scanLauncher, uiState)(itemScope)
                    }
                }
            }

            // The header and rows appear only when the list has entries. Rows are keyed by
            // request_id, so these ids must be unique within the list, which lets each row keep
            // its identity when the list updates.
            if (state.incoming.isNotEmpty()) {
                item { SectionHeader("Incoming requests") }
                items(state.incoming, key = { it.request_id }) { request ->
                    RequestRow(request) {
                        // Accept and Decline only pass the request id on; the row disappears only
                        // if the view model's next state leaves it out.
                        TextButton(onClick = { viewModel.accept(request.request_id) }) { Text("Accept") }
                        TextButton(onClick = { viewModel.reject(request.request_id) }) { Text("Decline") }
                    }
                }
            }

            // Sent requests follow the same rules as incoming ones. They add a fixed "Pending"
            // label and have only a Cancel action.
            if (state.outgoing.isNotEmpty()) {
                item { SectionHeader("Sent requests") }
                items(state.outgoing, key = { it.request_id }) { request ->
                    RequestRow(request, status = "Pending") {
                        TextButton(onClick = { viewModel.cancel(request.request_id) }) { Text("Cancel") }
                    }
                }
            }

            // Unlike the request sections, this header is always shown, so an empty list reads
            // "Friends (0)" and has no rows beneath it.
            item { SectionHeader("Friends (${state.friends.size})") }
            // Rows are keyed by account_id, the same id passed to message and unfriend.
            items(state.friends, key = { it.account_id }) { friend ->
                FriendRow(
                    friend,
                    onPrimaryClick = { viewModel.message(friend.account_id) },
                    onSecondaryClick = { viewModel.unfriend(friend.account_id) },
                )
            }
        }
    }
}

/**
 * Shared header style with extra top padding, so each section is set apart from the rows above it
 * in the list.
 */
@Composable
internal fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The 44dp circle is drawn even when there is no image, so every row lines up the same way. A 24dp
 * Person icon with 10dp padding fills the 44dp circle (24 plus 2 × 10).
 */
@Composable
private fun Avatar(profile: PublicProfileDto) {
    Surface(
        modifier = Modifier.size(44.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        val url = profile.avatar_url
        // When avatar_url is present, the image is cropped to fill the circle. When it is null,
        // the placeholder icon is shown and no load is attempted.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.padding(10.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A request row: avatar, name, optional status label, and action buttons. */
@Composable
internal fun RequestRow(
    dto: FriendRequestDto,
    status: String? = null,
    actions: @Composable () -> Unit,
) {
    // The weighted name column takes up the spare width, which pushes the optional status and the
    // action buttons to the end of the row. A null display_name is shown as "Cipher user".
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Avatar(dto.account)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(dto.account.display_name ?: "Cipher user", style = MaterialTheme.typography.bodyLarge)
        }
        if (status != null) {
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Actions are drawn last, so callers decide which buttons appear, such as Accept and
        // Decline for incoming requests or Cancel for sent ones.
        actions()
    }
}

/** A friend row: avatar, name, with a "Message" and "Remove" action. */
@Composable
internal fun FriendRow(
    dto: PublicProfileDto,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    // Same layout as RequestRow, but it takes the profile directly and has two fixed buttons whose
    // clicks go to the caller's callbacks.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Avatar(dto)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(dto.display_name ?: "Cipher user", style = MaterialTheme.typography.bodyLarge)
        }
        TextButton(onClick = onPrimaryClick) { Text("Message") }
        TextButton(onClick = onSecondaryClick) { Text("Remove") }
    }
}
