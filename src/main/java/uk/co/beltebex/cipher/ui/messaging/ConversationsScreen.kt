/*
 * Builds two screens over the same ConversationsViewModel: the main list of non-archived chats
 * with folders and an update banner, and an archive screen of archived chats only. Each screen
 * starts RefreshWhileShown, which loads the list and keeps reloading it while the screen stays
 * composed. Loading, error and empty states are drawn by the shared ListStatus, and the callbacks
 * handed to ConversationList are built from the view model by helpers such as MuteAction. Creating
 * a folder takes two steps: the top bar sets a shared flag, and a dialog drawn after the Scaffold
 * reads that flag.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The chat list: folders, unread counts, mute and lock marks, the friend-request badge and the
 * update banner. Archived chats are left to [ArchivedConversationsScreen].
 */
@Composable
fun ConversationsScreen(
    onOpenConversation: (String) -> Unit,
    onNewMessage: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenArchived: () -> Unit,
    onOpenFriends: () -> Unit,
    viewModel: ConversationsViewModel = hiltViewModel(),
) {
    // Kept as a State, because the top bar pieces read it themselves.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The locked chat ids come from a separate flow and are passed straight to the list.
    val locked by viewModel.lockedConversations.collectAsStateWithLifecycle()
    // The top bar and the dialog below share this flag, and because it uses plain remember it is
    // lost on recreation.
    val newFolderOpen = remember { mutableStateOf(false) }
    // The effect inside is keyed on viewModel, so it starts once when the screen enters
    // composition.
    RefreshWhileShown(viewModel)

    // ConversationsTopAppBar(...) returns something that is invoked with () to draw the bar, and
    // the whole State is passed so the bar reads it itself.
    Scaffold(
        topBar = { ConversationsTopAppBar(onOpenFriends, onOpenArchived, onOpenSettings, state, newFolderOpen)() },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNewMessage,
                icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                text = { Text("New message") },
            )
        },
    ) { padding ->
        val s = state.value
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The empty note needs both no unarchived chats and no folders, so with every chat
            // archived but one folder left, "No chats yet" is not shown.
            ListStatus(s, viewModel, empty = s.conversations.none { !it.archived } && s.folders.isEmpty(), emptyText = "No chats yet")
            // UpdateBanner draws nothing unless an update is available.
            UpdateBanner(s, viewModel)
            // Archived chats are filtered out here, and onSetArchived sends true to archive and
            // false to unarchive.
            ConversationList(
                conversations = s.conversations.filter { !it.archived },
                lockedIds = locked,
                onOpen = onOpenConversation,
                onMute = MuteAction(viewModel),
                onUnmute = UnmuteAction(viewModel),
                onSetArchived = { id, archived -> if (archived) viewModel.archive(id) else viewModel.unarchive(id) },
                onDelete = DeleteAction(viewModel),
                folders = s.folders,
                onMoveToFolder = MoveToFolderFunction(viewModel),
                onNewFolder = CreateFolderAndMoveFunction(viewModel),
                onRenameFolder = RenameFolderFunction(viewModel),
                onDeleteFolder = DeleteFolderFunction(viewModel),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // The top bar's "New folder" button only sets the flag; this dialog clears it.
    if (newFolderOpen.value) {
        // The name is remembered inside the if block, so it resets to empty each time the dialog
        // opens.
        val name = remember { mutableStateOf(TextFieldValue("")) }
        // The confirm button is built by CreateFolderButtonContent, which receives the name state
        // and the open flag.
        AlertDialog(
            onDismissRequest = { newFolderOpen.value = false },
            confirmButton = { CreateFolderButtonContent(viewModel, name, newFolderOpen)() },
            dismissButton = { TextButton(onClick = { newFolderOpen.value = false }) { Text("Cancel") } },
            title = { Text("New folder") },
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Folder name") },
                    singleLine = true,
                )
            },
        )
    }
}

/** Archived chats only; the long-press menu offers "Unarchive" instead of "Archive". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchivedConversationsScreen(
    onOpenConversation: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: ConversationsViewModel = hiltViewModel(),
) {
    // Unlike the main screen, the state is read by delegation because nothing else needs the State
    // object.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val locked by viewModel.lockedConversations.collectAsStateWithLifecycle()
    RefreshWhileShown(viewModel)
    // The filter runs again on every recomposition, keeping only chats marked archived.
    val archived = state.conversations.filter { it.archived }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Archived") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Only the archived count decides the empty note, because folders are not shown on
            // this screen.
            ListStatus(state, viewModel, empty = archived.isEmpty(), emptyText = "No archived chats")
            // No folder arguments are passed here, and archivedContext is set to true.
            ConversationList(
                conversations = archived,
                lockedIds = locked,
                onOpen = onOpenConversation,
                onMute = MuteAction(viewModel),
                onUnmute = UnmuteAction(viewModel),
                onSetArchived = { id, archive -> if (archive) viewModel.archive(id) else viewModel.unarchive(id) },
                onDelete = DeleteAction(viewModel),
                archivedContext = true,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * The ViewModel's init does not load the list, so each visit loads it, then reloads silently
 * whenever MessagingManager reports changed conversations, until the screen leaves.
 */
@Composable
private fun RefreshWhileShown(viewModel: ConversationsViewModel) {
    // Keyed on viewModel, this effect runs once per entry into composition and is cancelled when
    // the screen leaves.
    LaunchedEffect(viewModel) {
        // refresh is called before the watcher starts, so the first load does not wait for a
        // change report.
        viewModel.refresh()
        // run() is tied to this effect's coroutine, so leaving the screen stops the reloading.
        ConversationsChangedWatcher(viewModel).run()
    }
}

/** Loading bar, load error with a retry, and the empty-list note. */
@Composable
private fun ListStatus(state: ConversationsUiState, viewModel: ConversationsViewModel, empty: Boolean, emptyText: String) {
    // The loading bar sits above any error row and the list.
    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // A non-null error shows its text with a Retry button that calls refresh again.
    state.error?.let { error ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.refresh() }) { Text("Retry") }
        }
    }
    // The empty note is hidden while loading or after an error, so a failed load shows only the
    // error and not "No chats yet".
    if (empty && !state.isLoading && state.error == null) {
        Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
    }
}

/** A newer version: download it (with progress), install it once ready, or dismiss this version. */
@Composable
private fun UpdateBanner(state: ConversationsUiState, viewModel: ConversationsViewModel) {
    // With no update available the banner returns early and draws nothing.
    val info = state.updateAvailable ?: return
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("Update available: ${info.versionName}", style = MaterialTheme.typography.titleSmall)
            info.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (state.updateDownloading) {
                // The progress lambda reads updateProgress, which the indicator treats as a
                // fraction from 0f to 1f.
                LinearProgressIndicator(
                    progress = { state.updateProgress },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
            Row {
                // Once a downloaded file is ready, Install replaces the Download button.
                if (state.updateReadyFile != null) {
                    TextButton(onClick = InstallUpdateAction(viewModel)) { Text("Install") }
                } else {
                    // The button is disabled during a download so a second download cannot start,
                    // and its label changes to "Downloading…".
                    TextButton(onClick = DownloadUpdateAction(viewModel), enabled = !state.updateDownloading) {
                        Text(if (state.updateDownloading) "Downloading…" else "Download")
                    }
                }
                // Dismiss is offered in every banner state.
                TextButton(onClick = DismissUpdateBannerAction(viewModel)) { Text("Dismiss") }
            }
        }
    }
}
