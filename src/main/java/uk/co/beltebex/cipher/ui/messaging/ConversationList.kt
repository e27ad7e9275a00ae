/*
 * Renders the chat list as a lazy column: flat when no folders are given, otherwise grouped into
 * collapsible folder sections plus an Unsorted section for chats with a null folder_id.
 * Long-pressing a row sets a target that opens a bottom-sheet action menu. Its items pass the chat
 * to one of several nullable state holders, each of which shows its own dialog while set, and each
 * dialog calls back to the caller before clearing its holder. Folder headers feed the rename and
 * delete dialogs the same way. Helpers at the end turn mute presets into seconds, choose chat
 * titles and format the last-message time for each row.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import uk.co.beltebex.cipher.data.dto.ConversationDto
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.data.dto.FolderDto

// Collapse key for the synthetic "Unsorted" section (chats in no folder).
private const val UNSORTED = "\u0000unsorted"

/**
 * The conversation list, used for both the live and the archived views.
 *
 * When [folders] is non-empty the list is grouped into collapsible folder
 * sections (with an "Unsorted" section for chats in no folder); when empty it
 * renders the flat list. Long-press a chat for actions; the menu
 * can move a chat into a folder, or create a new one inline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationList(
    conversations: List<ConversationSummaryDto>,
    lockedIds: Set<String>,
    onOpen: (String) -> Unit,
    onMute: (String, Long?) -> Unit,
    onUnmute: (String) -> Unit,
    onSetArchived: (String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    archivedContext: Boolean = false,
    folders: List<FolderDto> = emptyList(),
    onMoveToFolder: (String, String?) -> Unit = { _, _ -> },
    onNewFolder: (String, String) -> Unit = { _, _ -> },
    onRenameFolder: (String, String) -> Unit = { _, _ -> },
    onDeleteFolder: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each of these nullable holders drives one sheet or dialog below: it is shown while the
    // holder is non-null, and every way out sets it back to null. Because they are plain remember
    // state, an open dialog is lost if this composable leaves composition or the activity is
    // recreated.
    var actionTarget by remember { mutableStateOf<ConversationSummaryDto?>(null) }
    var mutePickerFor by remember { mutableStateOf<ConversationSummaryDto?>(null) }
    var deleteConfirmFor by remember { mutableStateOf<ConversationSummaryDto?>(null) }
    var folderPickerFor by remember { mutableStateOf<ConversationSummaryDto?>(null) }
    var newFolderForChat by remember { mutableStateOf<ConversationSummaryDto?>(null) }
    var renameFolderTarget by remember { mutableStateOf<FolderDto?>(null) }
    var deleteFolderTarget by remember { mutableStateOf<FolderDto?>(null) }
    // Keys of the collapsed sections: folder ids, plus UNSORTED for the synthetic section. It is
    // only ever replaced as a whole through toggle, so each change is a new state value and the
    // list recomposes.
    var collapsed by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Groups by folder_id in the incoming order, so each section keeps the caller's sort. Chats
    // with a null folder_id land under the null key used for Unsorted below. In grouped mode only
    // chats whose folder_id is null or matches one of folders are listed.
    val byFolder = conversations.groupBy { it.folder_id }

    LazyColumn(modifier = modifier) {
        // An empty folders list means no sections at all, not an empty grouped view: every chat is
        // rendered flat, in order, whatever its folder_id.
        if (folders.isEmpty()) {
            // Keying rows by conversation id lets the lazy list keep each row's state and position
            // when the data changes. Ids are used as keys in both modes, so they must be unique
            // within conversations.
            items(conversations, key = { it.id }) { conversation ->
                ConversationRow(
                    dto = conversation,
                    locked = conversation.id in lockedIds,
                    muted = conversation.notify_muted,
                    onClick = { onOpen(conversation.id) },
                    onLongClick = { actionTarget = conversation },
                )
            }
        } else {
            // Folders appear in the order given, each with a header even when it holds no chats,
            // in which case the header count is 0.
            folders.forEach { folder ->
                val chats = byFolder[folder.id].orEmpty()
                // Read while building the list content; toggling collapsed writes new state, which
                // rebuilds this content with the updated value.
                val isCollapsed = folder.id in collapsed
                // The hdr- prefix sets header keys apart from the bare conversation ids used for
                // rows, because keys must be unique across the whole lazy list.
                item(key = "hdr-${folder.id}") {
                    FolderHeader(
                        name = folder.name,
                        count = chats.size,
                        collapsed = isCollapsed,
                        onClick = { collapsed = collapsed.toggle(folder.id) },
                        onRename = { renameFolderTarget = folder },
                        onDelete = { deleteFolderTarget = folder },
                    )
                }
                // A collapsed section emits only its header; its chats are dropped from the lazy
                // list rather than hidden.
                if (!isCollapsed) {
                    items(chats, key = { it.id }) { conversation ->
                        ConversationRow(
                            dto = conversation,
                            locked = conversation.id in lockedIds,
                            muted = conversation.notify_muted,
                            onClick = { onOpen(conversation.id) },
                            onLongClick = { actionTarget = conversation },
                        )
                    }
                }
            }
            // The Unsorted section appears only when at least one chat has a null folder_id, and
            // always after every real folder.
            val unsorted = byFolder[null].orEmpty()
            if (unsorted.isNotEmpty()) {
                val isCollapsed = UNSORTED in collapsed
                item(key = "hdr-unsorted") {
                    // With both onRename and onDelete null, FolderHeader shows no options button
                    // for this section.
                    FolderHeader(
                        name = "Unsorted",
                        count = unsorted.size,
                        collapsed = isCollapsed,
                        onClick = { collapsed = collapsed.toggle(UNSORTED) },
                        onRename = null, // Unsorted is synthetic — not rename/deletable
                        onDelete = null,
                    )
                }
                if (!isCollapsed) {
                    items(unsorted, key = { it.id }) { conversation ->
                        ConversationRow(
                            dto = conversation,
                            locked = conversation.id in lockedIds,
                            muted = conversation.notify_muted,
                            onClick = { onOpen(conversation.id) },
                            onLongClick = { actionTarget = conversation },
                        )
                    }
                }
            }
        }
    }

    // Chat action menu (long-press).
    actionTarget?.let { conversation ->
        ModalBottomSheet(onDismissRequest = { actionTarget = null }) {
            // Every item first ends the sheet by clearing actionTarget. Mute, Move and Delete then
            // pass the same chat on to the next dialog's holder, while Unmute, Archive and
            // Unarchive call back straight away.
            Column(modifier = Modifier.padding(bottom = 24.dp)) {
                // The choice follows notify_muted on the summary captured at long-press time,
                // because conversation is the stored value, not a fresh lookup from the list.
                if (conversation.notify_muted) {
                    ActionItem(Icons.Filled.NotificationsActive, "Unmute") {
                        onUnmute(conversation.id)
                        actionTarget = null
                    }
                } else {
                    // Muting needs a duration, so it goes through the picker instead of calling
                    // onMute here.
                    ActionItem(Icons.Filled.NotificationsOff, "Mute") {
                        actionTarget = null
                        mutePickerFor = conversation
                    }
                }
                // Folder placement is offered only outside the archived view.
                if (!archivedContext) {
                    ActionItem(Icons.Filled.DriveFileMove, "Move to folder") {
                        actionTarget = null
                        folderPickerFor = conversation
                    }
                }
                // archivedContext sets the direction: in the archived view the item unarchives
                // (false), otherwise it archives (true).
                if (archivedContext) {
                    ActionItem(Icons.Filled.Unarchive, "Unarchive") {
                        onSetArchived(conversation.id, false)
                        actionTarget = null
                    }
                } else {
                    ActionItem(Icons.Filled.Archive, "Archive") {
                        onSetArchived(conversation.id, true)
                        actionTarget = null
                    }
                }
                // Deletion goes through a confirmation dialog instead of calling onDelete
                // directly.
                ActionItem(Icons.Filled.Delete, "Delete") {
                    actionTarget = null
                    deleteConfirmFor = conversation
                }
            }
        }
    }

    // Move-to-folder picker (also where a new folder can be started).
    folderPickerFor?.let { conversation ->
        AlertDialog(
            onDismissRequest = { folderPickerFor = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { folderPickerFor = null }) { Text("Cancel") }
            },
            title = { Text("Move to folder") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Back to unsorted — only offered if the chat is in a folder.
                    if (conversation.folder_id != null) {
                        // Passing null as the folder id moves the chat back to Unsorted.
                        TextButton(onClick = {
                            onMoveToFolder(conversation.id, null)
                            folderPickerFor = null
                        }) { Text("Unsorted") }
                    }
                    // Every folder is listed, including the one the chat is already in; choosing
                    // that one still calls onMoveToFolder with the same id.
                    folders.forEach { folder ->
                        TextButton(onClick = {
                            onMoveToFolder(conversation.id, folder.id)
                            folderPickerFor = null
                        }) {
                            // The chat's current folder is shown in bold; when folder_id is null,
                            // no entry is bold.
                            Text(
                                folder.name,
                                fontWeight = if (folder.id == conversation.folder_id)
                                    FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                    // Replaces this picker with the name dialog and carries the chat along, so
                    // onNewFolder later receives both the chat id and the chosen name.
                    TextButton(onClick = {
                        folderPickerFor = null
                        newFolderForChat = conversation
                    }) { Text("New folder…") }
                }
            },
        )
    }

    // Name a brand-new folder (from the move picker).
    newFolderForChat?.let { target ->
        FolderNameDialog(
            title = "New folder",
            initialName = "",
            confirmLabel = "Create",
            onConfirm = { name ->
                onNewFolder(target.id, name)
                newFolderForChat = null
            },
            onDismiss = { newFolderForChat = null },
        )
    }

    // Rename an existing folder (from the header menu).
    renameFolderTarget?.let { folder ->
        FolderNameDialog(
            title = "Rename folder",
            initialName = folder.name,
            confirmLabel = "Save",
            onConfirm = { name ->
                onRenameFolder(folder.id, name)
                renameFolderTarget = null
            },
            onDismiss = { renameFolderTarget = null },
        )
    }

    // Delete an existing folder (chats inside become Unsorted).
    deleteFolderTarget?.let { folder ->
        AlertDialog(
            onDismissRequest = { deleteFolderTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteFolder(folder.id)
                    deleteFolderTarget = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleteFolderTarget = null }) { Text("Cancel") }
            },
            title = { Text("Delete folder?") },
            text = { Text("“${folder.name}” is removed. Its chats stay and become Unsorted.") },
        )
    }

    // Mute duration picker.
    mutePickerFor?.let { conversation ->
        AlertDialog(
            onDismissRequest = { mutePickerFor = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { mutePickerFor = null }) { Text("Cancel") }
            },
            title = { Text("Mute ${displayTitle(conversation)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Silence notifications for:")
                    // Each preset is turned into seconds, or null, by durationSeconds at the
                    // moment it is tapped, so the end-of-day preset is measured from the tap time.
                    MUTE_PRESETS.forEach { preset ->
                        TextButton(onClick = {
                            onMute(conversation.id, durationSeconds(preset))
                            mutePickerFor = null
                        }) {
                            Text(preset.label, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            },
        )
    }

    // Delete confirmation.
    deleteConfirmFor?.let { conversation ->
        AlertDialog(
            onDismissRequest = { deleteConfirmFor = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(conversation.id)
                    deleteConfirmFor = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmFor = null }) { Text("Cancel") }
            },
            title = { Text("Delete chat?") },
            text = { Text("Deletes the whole conversation for you and everyone in it.") },
        )
    }
}

/**
 * Shown in this order in the mute picker; each label is paired with the kind that durationSeconds
 * converts.
 */
private val MUTE_PRESETS = listOf(
    MutePreset("1 hour", MuteKind.HOUR),
    MutePreset("3 hours", MuteKind.THREE_HOURS),
    MutePreset("Until end of day", MuteKind.END_OF_DAY),
    MutePreset("Until I turn it back on", MuteKind.FOREVER),
)

/** Seconds for a mute preset, or null for indefinite. */
private fun durationSeconds(preset: MutePreset): Long? = when (preset.kind) {
    // Fixed lengths: 3600 seconds for one hour, and 3 * 3600 = 10800 for three hours.
    MuteKind.HOUR -> 3600L
    MuteKind.THREE_HOURS -> 3 * 3600L
    // Computed on each call, so the value depends on the current local time.
    MuteKind.END_OF_DAY -> secondsUntilEndOfDay()
    // null tells onMute there is no end time.
    MuteKind.FOREVER -> null
}

/**
 * Counts the seconds from now to the next local midnight in the device's zone, so at 23:30 it
 * returns 1800.
 */
private fun secondsUntilEndOfDay(): Long {
    val zone = ZoneId.systemDefault()
    val now = ZonedDateTime.now(zone)
    // atStartOfDay with a zone gives the first valid instant of tomorrow, so a day whose midnight
    // falls in a clock-change gap still has a real end point.
    val endOfDay = now.toLocalDate().plusDays(1).atStartOfDay(zone)
    // Duration.seconds drops any fraction. The floor of 60 means a mute started at 23:59:30, 30
    // seconds before midnight, still lasts one minute.
    return Duration.between(now, endOfDay).seconds.coerceAtLeast(60)
}

/**
 * Returns a new set instead of mutating, so writing it back into state counts as a change:
 * {a}.toggle(a) gives {}, and {}.toggle(a) gives {a}.
 */
private fun Set<String>.toggle(id: String): Set<String> =
    if (id in this) this - id else this + id

/**
 * One full-width header row. Tapping the row calls onClick, which the list uses to flip the
 * collapse. The item count sits at the right edge, and a divider is drawn under the row.
 */
@Composable
private fun FolderHeader(
    name: String,
    count: Int,
    collapsed: Boolean,
    onClick: () -> Unit,
    onRename: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow points down while collapsed and up while expanded, with a matching content
        // description for accessibility.
        Icon(
            if (collapsed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (collapsed) "Expand" else "Collapse",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the name take the spare width, pushing the count and the menu to the
        // end.
        Text(
            name,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        Text(
            "$count",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The options button appears when at least one action is supplied, and each menu item only
        // when its own callback is non-null.
        if (onRename != null || onDelete != null) {
            // The open flag is local to this header, so each folder's menu opens on its own; the
            // flag exists only inside this branch.
            var menu by remember { mutableStateOf(false) }
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Folder options")
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each item closes the menu before handing off to its callback.
                if (onRename != null) {
                    DropdownMenuItem(
                        text = { Text("Rename") },
                        onClick = {
                            menu = false
                            onRename()
                        },
                    )
                }
                if (onDelete != null) {
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        onClick = {
                            menu = false
                            onDelete()
                        },
                    )
                }
            }
        }
    }
    // The divider sits outside the Row, so it is drawn below each header.
    HorizontalDivider()
}

/**
 * Shared by the create and rename flows; callers supply the labels, the starting text and what to
 * do with the name.
 */
@Composable
private fun FolderNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A blank submit is prevented (Confirm disabled below).
    var name by remember { mutableStateOf(TextFieldValue(initialName)) }
    // The field state is remembered inside this dialog, which callers drop from composition when
    // they clear their holder, so it starts from initialName each time the dialog opens. onConfirm
    // receives the trimmed text, so "  Work " is reported as "Work". Because the button is enabled
    // only for non-blank text, the trimmed name is never empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.text.trim()) },
                enabled = name.text.isNotBlank(),
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Folder name") },
                singleLine = true,
            )
        },
    )
}

/**
 * One chat line: avatar, an optional lock icon, the title with unread count, an optional muted
 * icon and the last-message time. Tap and long-press are wired to the list's open and action-menu
 * handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(
    dto: ConversationSummaryDto,
    locked: Boolean,
    muted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable handles both tap and long-press on the whole row; it needs the
    // ExperimentalFoundationApi opt-in above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConversationAvatar(dto)
        Spacer(Modifier.width(12.dp))
        // The lock icon and its spacer are added only for ids in lockedIds, so unlocked rows keep
        // the title 12 dp from the avatar.
        if (locked) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = "Locked chat",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the title column the leftover width, keeping the muted icon and
        // timestamp at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(displayTitle(dto), style = MaterialTheme.typography.titleMedium)
            // The unread line is left out at zero, so only rows with at least one unread message
            // take two lines of text.
            if (dto.unread > 0) {
                Text(
                    "${dto.unread} unread",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (muted) {
            Icon(
                Icons.Filled.NotificationsOff,
                contentDescription = "Muted",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
        }
        // No timestamp is shown when last_message_at is null or when formatListTimestamp cannot
        // parse it.
        dto.last_message_at?.let { at ->
            formatListTimestamp(at)?.let { label ->
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A 44 dp circle: the avatar_url image when present, otherwise a group or person icon on the
 * surface-variant background.
 */
@Composable
private fun ConversationAvatar(conversation: ConversationSummaryDto) {
    // Only the exact type value group picks the group icon; any other value gets the person icon.
    val placeholder = if (conversation.type == "group") Icons.Filled.Group else Icons.Filled.Person
    Surface(
        modifier = Modifier.size(44.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        if (conversation.avatar_url != null) {
            // Coil loads the image asynchronously; Crop fills the circle and clip trims the
            // corners.
            AsyncImage(
                model = conversation.avatar_url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                placeholder,
                contentDescription = null,
                modifier = Modifier.padding(10.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ActionItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label beside the icon already names the action.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(20.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Chat title:
 * - group: the chat's own name (if not blank), else "Group";
 * - DM: the first member whose account isn't [myAccountId], by nickname,
 *   then display name (if not blank), else "Direct message".
 */
fun displayTitle(conversation: ConversationDto, myAccountId: String?): String {
    // Groups use their own name; a null or blank name falls back to Group.
    if (conversation.type == "group") {
        return conversation.name?.takeIf { it.isNotBlank() } ?: "Group"
    }
    // Takes the first member whose account_id differs from myAccountId. When myAccountId is null,
    // the first member with a non-null account_id is taken. When every member matches, the title
    // is Direct message.
    val otherMember = conversation.members.firstOrNull { it.account_id != myAccountId }
    // Blank values count as missing: a nickname of spaces with display name X yields X. Only that
    // one member is consulted; if both are missing, the result is Direct message even when later
    // members have names.
    return otherMember?.let { it.nickname?.takeIf { n -> n.isNotBlank() } ?: it.display_name?.takeIf { n -> n.isNotBlank() } }
        ?: "Direct message"
}

/** Chat title for the list summaries. */
fun displayTitle(conversation: ConversationSummaryDto): String {
    // Here only a null name falls back to Group; this overload makes no blank check.
    if (conversation.type == "group") return conversation.name ?: "Group"
    // Direct chats use other_display_name already supplied in the summary, not a member lookup.
    return conversation.other_display_name ?: "Direct message"
}

/** Today → HH:mm, within the last week → weekday, older → dd MMM. */
fun formatListTimestamp(iso: String): String? {
    // Tries three forms in turn: Instant.parse, then OffsetDateTime for offset strings that it
    // rejects, then a bare local date-time read as UTC. Any other text returns null.
    val instant = runCatching { Instant.parse(iso) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: return null
    // Day comparisons use the device's zone, so a message near midnight UTC can fall on a
    // different local day.
    val zone = ZoneId.systemDefault()
    val zoned = instant.atZone(zone)
    val today = LocalDate.now(zone)
    val pattern = when {
        // A message from the current local date shows only its time, such as 14:05.
        zoned.toLocalDate() == today -> "HH:mm"
        // isAfter(today minus 7) admits the six previous days: a message from six days ago shows a
        // short weekday, while one from exactly seven days ago shows day and month. Dates after
        // today also pass this test and show a weekday.
        zoned.toLocalDate().isAfter(today.minusDays(7)) -> "EEE"
        else -> "dd MMM"
    }
    // DateTimeFormatter.ofPattern uses the default locale, so weekday and month names follow the
    // device language.
    return zoned.format(DateTimeFormatter.ofPattern(pattern))
}
