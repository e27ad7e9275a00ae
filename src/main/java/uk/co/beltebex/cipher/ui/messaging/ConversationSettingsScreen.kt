/*
 * Renders the settings screen for one conversation and sends every change to
 * ConversationSettingsViewModel, whose state, lock, left and wallpaper flows decide what is shown.
 * The top-level composable keeps a local flag or value for each dialog: rename, add members, clear
 * history, nickname, silence, leave, hand-over and the two image croppers. A dialog is shown only
 * while its flag is set or its value is non-null, and confirming it clears that state before
 * calling the model. Per-member rows go to MemberRow, which gets plain values and callbacks, while
 * ChatLockControls gets the model itself. For the main admin, leaving takes two steps: the leave
 * confirmation picks a HandOverMode, and a second dialog hands the group over or ends it.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.beltebex.cipher.core.DiscoveryCode
import uk.co.beltebex.cipher.data.dto.MemberDto
import uk.co.beltebex.cipher.security.ChatRelockDelay
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.WipeDepth
import uk.co.beltebex.cipher.ui.common.AvatarCropperDialog
import uk.co.beltebex.cipher.ui.common.WallpaperCropperDialog
import uk.co.beltebex.cipher.ui.lock.DuressConfigDialog
import uk.co.beltebex.cipher.ui.lock.LOCK_METHODS
import uk.co.beltebex.cipher.ui.lock.LockSetupDialog
import uk.co.beltebex.cipher.ui.lock.label
import uk.co.beltebex.cipher.ui.lock.methodLabel

/** Disappearing-message timers offered in the settings; `null` turns the timer off. Values in seconds. */
internal val DISAPPEARING_PRESETS = listOf(
    "Off" to null, "1 hour" to 3_600, "1 day" to 86_400, "1 week" to 604_800,
)

/** Who may pin messages: label to the policy value sent to the server. */
internal val PIN_POLICIES = listOf("Admins only" to "admins", "Everyone" to "members")

/** Durations an admin can silence a member for, in seconds. */
internal val SILENCE_PRESETS = listOf(
    "1 hour" to 3_600L, "8 hours" to 28_800L, "1 day" to 86_400L, "1 week" to 604_800L,
)

/**
 * Screen for one conversation. Its content comes only from the view model's flows, while the on*
 * callbacks let the caller navigate: when search, media or safety numbers are opened, after
 * history is cleared on this device, and once the user has left.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationSettingsScreen(
    onBack: () -> Unit,
    onLeave: () -> Unit = {},
    onMedia: () -> Unit = {},
    onSafetyNumber: () -> Unit = {},
    onSearch: () -> Unit = {},
    onClearHistory: () -> Unit = {},
    model: ConversationSettingsViewModel = hiltViewModel(),
) {
    // The four flows are collected with lifecycle awareness, so collection pauses while the screen
    // is stopped, and any emission recomposes the reads below.
    val state by model.state.collectAsStateWithLifecycle()
    val lockState by model.lock.collectAsStateWithLifecycle()
    val left by model.left.collectAsStateWithLifecycle()
    val wallpaper by model.wallpaper.collectAsStateWithLifecycle()

    // LaunchedEffect also runs on first composition, so if left is already true when the screen
    // opens, onLeave fires at once. After that it fires each time left changes to true.
    LaunchedEffectOnChange(left) { if (left) onLeave() }

    // Picked images are cropped before they are uploaded as JPEG.
    var wallpaperUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent gives null when the picker is cancelled. That case leaves wallpaperUri unchanged,
    // so no cropper opens.
    val wallpaperLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) wallpaperUri = uri
    }
    // The cropper stays on screen while wallpaperUri is set. Both callbacks reset it to null, and
    // onCropped does so before starting the upload, so the dialog closes straight away.
    wallpaperUri?.let { uri ->
        WallpaperCropperDialog(
            imageUri = uri,
            onCancel = { wallpaperUri = null },
            onCropped = { bytes -> wallpaperUri = null; model.uploadWallpaper(bytes, "image/jpeg") },
        )
    }

    // Same pick-then-crop flow as the wallpaper, kept in separate state so the two croppers never
    // share a URI.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) avatarUri = uri
    }
    avatarUri?.let { uri ->
        AvatarCropperDialog(
            imageUri = uri,
            onCancel = { avatarUri = null },
            onCropped = { bytes -> avatarUri = null; model.uploadGroupAvatar(bytes, "image/jpeg") },
        )
    }

    // Clearing the history for everyone needs the confirmation word typed in.
    var confirmClearHistory by remember { mutableStateOf(false) }

    // selectedMember and silencingMember both open a dialog and carry the member it acts on. Like
    // the flags below, they live in remember, so they survive recomposition but reset when the
    // screen leaves composition.
    var selectedMember by remember { mutableStateOf<MemberDto?>(null) }
    var silencingMember by remember { mutableStateOf<MemberDto?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    // Null means no hand-over dialog. HandOver carries the account that would become owner, and
    // Disband ends the group.
    var handOverMode by remember { mutableStateOf<HandOverMode?>(null) }
    var renaming by remember { mutableStateOf(false) }
    var addingMembers by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(state.title) },
            navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
        )
    }) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("Search") {
                Button(onClick = onSearch) {
                    Text("Search this whole group")
                }
            }
            Section("Media and safety") {
                Button(onClick = onMedia) { Text("Media, files and voice notes") }
                TextButton(onClick = onSafetyNumber) { Text("Safety numbers") }
            }
            Section("Notifications") {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Mute notifications", style = MaterialTheme.typography.bodyLarge)
                    // The switch passes its new checked value straight to setMuted, and its
                    // position always reflects state.notifyMuted.
                    Switch(checked = state.notifyMuted, onCheckedChange = model::setMuted)
                }
            }
            Section("Chat history") {
                // Clearing on this device needs no confirmation, unlike clearing for everyone. The
                // model is called first, then the caller's onClearHistory callback.
                TextButton(onClick = { model.clearOnDevice(); onClearHistory() }) { Text("Clear on this device") }
                TextButton(onClick = { confirmClearHistory = true }) { Text("Clear for everyone") }
            }
            // The count in the header is the size of the full members list, including the current
            // user.
            Section("Members (${state.members.size})") {
                // This is counted once for the whole list, so isOnlyAdmin is the same for every
                // row. With two admins, adminCount is 2, isOnlyAdmin is false, and either
                // non-owner admin may step down.
                val adminCount = state.members.count { it.role == "admin" }
                // onHandOver is null when state has no hand-over candidate, which hides the Hand
                // over button in MemberRow. onTransferOwner is null unless the current user is the
                // owner.
                state.members.forEach { member ->
                    MemberRow(
                        member = member,
                        isSelf = member.account_id == state.myAccountId,
                        isAdmin = state.isAdmin,
                        isOnlyAdmin = adminCount == 1,
                        isMainAdmin = member.account_id == state.ownerAccountId,
                        busy = state.saving,
                        onHandOver = state.handOverCandidateId?.let { candidate ->
                            { handOverMode = HandOverMode.HandOver(newOwnerAccountId = candidate) }
                        },
                        onFriendAction = { model.addFriend(member.account_id) },
                        onNickname = { selectedMember = member },
                        onStepDown = { model.revokeAdmin(member.account_id) },
                        onGrantAdmin = { model.grantAdmin(member.account_id) },
                        onTransferOwner = if (state.isOwner) {
                            { model.transferOwner(member.account_id) }
                        } else null,
                        onSilence = { silencingMember = member },
                        onRemove = { model.removeMember(member.account_id) },
                    )
                }
                // Adding members is offered only in groups and only to admins.
                if (state.isGroup && state.isAdmin) {
                    TextButton(onClick = { addingMembers = true }) { Text("Add members") }
                }
            }
            // Errors from the model appear under the member list and disappear once state.error is
            // null again.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }

            // ChatLockControls gets the whole model because its dialogs call several lock methods
            // directly.
            Section("Chat lock") { ChatLockControls(lockState, model) }

            Section("Wallpaper") {
                // The preview is drawn only once the model has a bitmap, cropped to fill the width
                // at 120dp high.
                wallpaper?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                Button(onClick = { wallpaperLauncher.launch("image/*") }) {
                    Text("Choose wallpaper")
                }
                // The Remove button follows state.hasWallpaper, not whether the preview bitmap has
                // loaded.
                if (state.hasWallpaper) TextButton(onClick = model::removeWallpaper) { Text("Remove wallpaper") }
            }
            // The group photo section needs only admin rights. Unlike the Group section, it does
            // not also check isGroup.
            if (state.isAdmin) {
                Section("Group photo") {
                    Button(onClick = { avatarLauncher.launch("image/*") }) {
                        Text("Change group photo")
                    }
                    if (state.hasAvatar) TextButton(onClick = model::removeGroupAvatar) { Text("Remove group photo") }
                }
            }
            if (state.isGroup && state.isAdmin) {
                Section("Group") {
                    TextButton(onClick = { renaming = true }) { Text("Rename group") }
                    Text("Who can pin messages", style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is selected when state.pinPolicy equals its server value, so if
                        // pinPolicy matches neither "admins" nor "members", no chip is selected.
                        // Tapping sends the value even when that chip is already selected.
                        PIN_POLICIES.forEach { (label, policy) ->
                            FilterChip(
                                selected = state.pinPolicy == policy,
                                onClick = { model.setPinPolicy(policy) },
                                label = { Text(label) },
                            )
                        }
                    }
                }
            }
            // Tapping any preset, including the current one, calls setDisappearing, and "Off"
            // passes null. The seconds add up as 3_600 for one hour, 24 × 3_600 = 86_400 for a day
            // and 7 × 86_400 = 604_800 for a week.
            Section("Disappearing messages") {
                // "Off" is marked when state.disappearingTtl is null. Each other preset is
                // marked when its seconds match, e.g. 86_400 for "1 day".
                DISAPPEARING_PRESETS.forEach { (label, seconds) ->
                    TextButton(onClick = { model.setDisappearing(seconds) }) {
                        Text(
                            if (seconds == state.disappearingTtl) "• $label" else label,
                        )
                    }
                }
            }
            // handOverMode is cleared before the confirmation opens, so a leftover hand-over
            // dialog is not shown together with it.
            Section("Leaving the group") {
                Button(onClick = { handOverMode = null; confirmLeave = true }) {
                    Text("Leave the group")
                }
            }
        }
    }

    if (renaming) {
        // The field starts from the current title. The dialog closes before rename is called with
        // the text as typed.
        TextInputDialog("Rename group", "Group name", state.title, "Save", { renaming = false }) { name ->
            renaming = false
            model.rename(name)
        }
    }
    // Codes may be separated by commas, spaces or new lines; each is normalised like a typed code.
    if (addingMembers) {
        // Confirm is enabled only for non-blank text. For example, "abc,def\nghi" splits into
        // three codes, each passed through DiscoveryCode.normalize before addMembers.
        TextInputDialog("Add members", "Discovery codes", "", "Add", { addingMembers = false }) { text ->
            addingMembers = false
            model.addMembers(text.split(',', ' ', '\n').map(DiscoveryCode::normalize))
        }
    }

    // confirmText is remembered inside this if block, so it starts empty each time the dialog
    // opens.
    if (confirmClearHistory) {
        var confirmText by remember { mutableStateOf("") }
        // Clear is enabled only when the field holds exactly DELETE. The check is case-sensitive
        // and nothing is trimmed, so "delete" or "DELETE " keep it disabled.
        AlertDialog(
            onDismissRequest = { confirmClearHistory = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClearHistory = false
                        model.clearHistory()
                    },
                    enabled = confirmText == "DELETE",
                ) {
                    Text("Clear")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearHistory = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear history for everyone?") },
            text = {
                Column {
                    Text("This deletes the message history for everyone in the group. This cannot be undone.")
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it },
                        label = { Text("Type DELETE to confirm") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // Nickname editor for one member; the field is reset whenever another member is opened.
    selectedMember?.let { member ->
        var nicknameText by remember(member.account_id) { mutableStateOf(member.nickname ?: "") }
        // A blank or whitespace-only nickname is sent as an empty string, which clears it.
        AlertDialog(
            onDismissRequest = { selectedMember = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedMember = null
                    model.setNickname(member.account_id, nicknameText)
                }) { Text("Save nickname") }
            },
            dismissButton = { TextButton(onClick = { selectedMember = null }) { Text("Cancel") } },
            title = { Text(member.memberLabel()) },
            text = {
                OutlinedTextField(
                    value = nicknameText,
                    onValueChange = { nicknameText = it },
                    label = { Text("Nickname") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // Silence duration picker; each preset applies immediately.
    silencingMember?.let { member ->
        AlertDialog(
            onDismissRequest = { silencingMember = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { silencingMember = null }) { Text("Cancel") } },
            title = { Text("Silence ${member.memberLabel()}") },
            text = {
                Column {
                    // Each button applies its preset and closes the dialog, so the confirmButton
                    // slot stays empty. For example, "8 hours" sends 8 × 3_600 = 28_800 seconds as
                    // a Long.
                    SILENCE_PRESETS.forEach { (label, seconds) ->
                        TextButton(onClick = {
                            model.silenceMember(member.account_id, seconds)
                            silencingMember = null
                        }) { Text(label) }
                    }
                }
            },
        )
    }

    // Non-owners leave straight from this dialog. Owners are sent on to the hand-over dialog
    // instead.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    // The main admin has to hand the group over (or end it) instead of just leaving.
                    if (state.isOwner) {
                        // The candidate is read when Leave is tapped. If one is set, the owner
                        // gets HandOver for that account; if none is set, the only path left is
                        // Disband.
                        val successor = state.handOverCandidateId
                        handOverMode = if (successor != null) {
                            HandOverMode.HandOver(newOwnerAccountId = successor)
                        } else {
                            HandOverMode.Disband
                        }
                    } else {
                        // Called with no new owner. The Disband path below makes the same call
                        // with no arguments.
                        model.leaveOrDelete()
                    }
                }) { Text("Leave") }
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Cancel") } },
            title = { Text(if (state.isOwner) "Hand over and leave?" else "Leave this group?") },
            text = {
                Column {
                    // state.leaveHint is optional extra text, shown under the standard warning
                    // only when present.
                    Text("You'll need to be re-added by an admin to rejoin.")
                    state.leaveHint?.let { hintText ->
                        Spacer(Modifier.height(8.dp))
                        Text(hintText, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // The action button sits in the dialog body, not in confirmButton, which stays empty. Cancel
    // and dismissing only clear handOverMode.
    handOverMode?.let { mode ->
        AlertDialog(
            onDismissRequest = { handOverMode = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { handOverMode = null }) { Text("Cancel") } },
            title = { Text("Confirm leave") },
            text = {
                Column {
                    when (mode) {
                        is HandOverMode.HandOver -> {
                            // The successor's label is looked up in the current members list. If
                            // that account is no longer in it, the text falls back to "the
                            // selected admin".
                            val successor = state.members.find { it.account_id == mode.newOwnerAccountId }?.memberLabel()
                                ?: "the selected admin"
                            Text("You'll be leaving and handing the group to $successor. This cannot be undone.")
                            // handOverMode is cleared before the call, so the dialog closes
                            // whatever the model does next.
                            TextButton(onClick = {
                                handOverMode = null
                                model.leaveOrDelete(mode.newOwnerAccountId)
                            }) { Text("Leave and hand over") }
                        }
                        // Ending the group calls leaveOrDelete with no new owner, the same call a
                        // non-owner's leave uses.
                        HandOverMode.Disband -> {
                            Text("This will end the group and delete its history for everyone. This cannot be undone.")
                            TextButton(onClick = {
                                handOverMode = null
                                model.leaveOrDelete()
                            }) { Text("End the group") }
                        }
                    }
                }
            },
        )
    }
}


// ── Member row ────────────────────────────────────────────────────────────────

/**
 * One row per group member: label, a single line of badges, and the actions that apply.
 * Own admin rows offer stepping down or handing over; other rows offer the friend action and,
 * for admins, the management actions (never on the main admin).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemberRow(
    member: MemberDto,
    isSelf: Boolean,
    isAdmin: Boolean,
    isOnlyAdmin: Boolean,
    isMainAdmin: Boolean,
    busy: Boolean,
    onHandOver: (() -> Unit)?,
    onFriendAction: () -> Unit,
    onNickname: () -> Unit,
    onStepDown: () -> Unit,
    onSilence: () -> Unit,
    onRemove: () -> Unit,
    onGrantAdmin: () -> Unit = {},
    onTransferOwner: (() -> Unit)? = null,
) {
    // Only "none" and "incoming" produce a friend button. "friends" and "outgoing" appear as
    // badges instead, and any other status shows neither.
    val friendAction = when (member.friendship_status) {
        "none" -> "Add friend"
        "incoming" -> "Accept friend request"
        else -> null
    }
    // Any non-null muted_until counts as silenced. Its value is not compared with the current time
    // here.
    val isSilenced = member.muted_until != null

    // Role, silence and friendship badges, joined into one line.
    val statusTags = buildList {
        // The Main admin badge replaces the Admin badge, so an owner whose role is "admin" shows
        // only "Main admin".
        if (isMainAdmin) add("Main admin")
        else if (member.role == "admin") add("Admin")
        if (isSilenced) add("Silenced")
        when (member.friendship_status) {
            "friends" -> add("Friend")
            "outgoing" -> add("Friend request sent")
            else -> {}
        }
    }

    // For example, a silenced non-owner admin who is a friend shows the badge line "Admin ·
    // Silenced · Friend" under their label.
    Column(Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(text = member.memberLabel(), style = MaterialTheme.typography.bodyLarge)
                if (statusTags.isNotEmpty()) {
                    Text(
                        text = statusTags.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // For example, on your own row as a non-owner admin with adminCount 2, canStepDown is
        // true. As the only admin it is false, so this row never offers stepping down to the last
        // admin.
        val canStepDown = isSelf && isAdmin && !isOnlyAdmin && !isMainAdmin
        // The main admin cannot step down here and gets Hand over instead, but only when the
        // screen supplied a candidate.
        val canHandOver = isSelf && isMainAdmin && onHandOver != null
        // This check leaves out the action row when there are no actions, for example on your own
        // row when you are not an admin.
        if (canStepDown || canHandOver || !isSelf && (isAdmin || friendAction != null)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (canStepDown) {
                    // This is the only action disabled while state.saving is true.
                    TextButton(onClick = onStepDown, enabled = !busy) { Text("Step down as admin") }
                }
                if (canHandOver) {
                    onHandOver?.let { TextButton(onClick = it) { Text("Hand over") } }
                }
                // On other members' rows, the friend action is offered to anyone. Management
                // actions appear only when the viewer is an admin and the row is not the main
                // admin.
                if (!isSelf) {
                    friendAction?.let { TextButton(onClick = onFriendAction) { Text(it) } }
                    if (isAdmin && !isMainAdmin) {
                        TextButton(onClick = onNickname) { Text("Nickname") }
                        TextButton(onClick = onSilence) { Text("Silence") }
                        TextButton(onClick = onRemove) { Text("Remove") }
                        // Make admin is hidden for members who are already admins.
                        if (member.role != "admin") TextButton(onClick = onGrantAdmin) { Text("Make admin") }
                        // Only the main admin can hand the main-admin role to someone else.
                        onTransferOwner?.let { TextButton(onClick = it) { Text("Make main admin") } }
                    }
                }
            }
        }
    }
}

/** A one-field text dialog; confirming is enabled once the field is not blank. */
@Composable
private fun TextInputDialog(
    title: String,
    label: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so text is seeded from initial only when the dialog enters composition,
    // and a later change to initial does not overwrite typing. Confirm passes the text untrimmed.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        },
    )
}

/**
 * Wraps each block of settings in a full-width card, with its title above the content.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) { Text(title, style = MaterialTheme.typography.titleSmall); content() }
    }
}

/**
 * Per-chat lock controls: the lock toggle, this chat's own lock method, re-lock behaviour,
 * the duress unlock and restoring history.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChatLockControls(state: ChatLockUiState, model: ConversationSettingsViewModel) {
    // setupMethod opens the dialog for this chat's own credential. showDuressConfig and
    // duressSetup are the two steps of setting a duress unlock.
    var setupMethod by remember { mutableStateOf<LockMethod?>(null) }
    var showDuressConfig by remember { mutableStateOf(false) }
    var duressSetup by remember { mutableStateOf<Pair<LockMethod, WipeDepth>?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Require unlock to open", style = MaterialTheme.typography.bodyLarge)
            // The switch calls setChatLocked directly, and the rest of this section appears only
            // while state.locked is true.
            Switch(checked = state.locked, onCheckedChange = model::setChatLocked)
        }
        if (state.locked) {
            // The first matching case wins: this chat's own credential, then the message-lock
            // fallback, otherwise no lock. The text is shown in the error colour whenever
            // state.enforceable is false.
            val explanation = when {
                state.hasOwnCredential ->
                    "Unlocks with this chat's own ${methodLabel(state.effectiveMethod)} — separate from your message lock."
                state.usesInternalFallback ->
                    "Unlocks with your message lock (${methodLabel(state.effectiveMethod)}) — the second layer set in Settings, not your app lock. Set a separate lock below to give this chat its own."
                else ->
                    "No lock is set yet — set a message lock in Settings, or pick one below, to enforce it."
            }
            Text(
                explanation,
                style = MaterialTheme.typography.bodySmall,
                color = if (state.enforceable) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
            Text("Chat lock", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (method in LOCK_METHODS) {
                    // A chip is selected only when the chat has its own credential of that method.
                    // Under the fallback, none is selected even if effectiveMethod matches.
                    // Tapping only opens setup, and nothing is saved until the dialog returns a
                    // secret.
                    FilterChip(
                        selected = state.hasOwnCredential && state.effectiveMethod == method,
                        onClick = { setupMethod = method },
                        label = { Text(methodLabel(method)) },
                    )
                }
            }
            if (state.hasOwnCredential) {
                // Offered only while the chat has its own credential.
                TextButton(onClick = model::removeChatCredential) { Text("Use message lock instead") }
            }
            Spacer(Modifier.height(4.dp))
            // The re-lock choices are shown only when state.enforceable is true.
            if (state.enforceable) {
                Text("Re-lock this chat", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "After you close the chat, ask for the unlock again…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = state.relockDelay == ChatRelockDelay.IMMEDIATE,
                        onClick = { model.setChatRelockDelay(ChatRelockDelay.IMMEDIATE) },
                        label = { Text("Every time") },
                    )
                    // This chip is selected for any delay other than IMMEDIATE, while tapping it
                    // always sets SESSION. As a result, exactly one of the two chips is selected
                    // at any time.
                    FilterChip(
                        selected = state.relockDelay != ChatRelockDelay.IMMEDIATE,
                        onClick = { model.setChatRelockDelay(ChatRelockDelay.SESSION) },
                        label = { Text("Only when the app locks") },
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            Text("Duress unlock", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Enter this instead of your real unlock and it silently clears this chat's history, then opens it looking empty.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // During a duress session, an existing duress unlock is not shown and the set button
            // appears instead. That button is enabled only when the chat has its own credential.
            if (state.hasDuress && !state.duressSession) {
                Text("Duress set · wipe: ${state.duressDepth.label()}", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = model::removeChatDuress) { Text("Remove duress unlock") }
            } else {
                OutlinedButton(onClick = { showDuressConfig = true }, enabled = state.hasOwnCredential) {
                    Text("Set duress unlock")
                }
                if (!state.hasOwnCredential) {
                    Text(
                        "Give this chat its own lock above first — it can be a pattern, PIN or password.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Both labels call restoreHiddenHistory; only the wording changes during a duress
            // session.
            if (state.canRestore) {
                OutlinedButton(onClick = model::restoreHiddenHistory) {
                    Text(if (state.duressSession) "Restore this chat's history" else "Restore history")
                }
            }
            // Lock errors from state.message show at the end of the section, in the error colour.
            state.message?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The model is called before the dialog closes. Cancelling clears setupMethod without saving
    // anything.
    setupMethod?.let { method ->
        LockSetupDialog(method, { setupMethod = null }) { secret ->
            model.setChatCredential(method, secret)
            setupMethod = null
        }
    }
    // Duress setup is two steps: pick method and wipe depth, then enter the duress secret.
    if (showDuressConfig) {
        // The first lambda only dismisses. The second gets the chosen method and wipe depth,
        // closes this dialog and stores them in duressSetup, which opens the second step below.
        DuressConfigDialog({ showDuressConfig = false }, { method, depth ->
            showDuressConfig = false
            duressSetup = method to depth
        })
    }
    // Uses the same LockSetupDialog as the chat credential, but the secret is saved through
    // setChatDuress along with the depth picked in the first step.
    duressSetup?.let { (method, depth) ->
        LockSetupDialog(method, { duressSetup = null }) { secret ->
            model.setChatDuress(method, secret, depth)
            duressSetup = null
        }
    }
}

/** Display label for a member: the group nickname, then the display name, then a neutral placeholder. */
internal fun MemberDto.memberLabel(): String =
    nickname?.takeIf { it.isNotBlank() }
        ?: display_name?.takeIf { it.isNotBlank() }
        ?: "Cipher user"

/** Runs [block] when [key] changes. */
@Composable
private fun LaunchedEffectOnChange(key: Any?, block: () -> Unit) {
    // LaunchedEffect runs block in a coroutine on first composition and again whenever key
    // changes. Recomposing with an unchanged key does not run it again.
    LaunchedEffect(key) { block() }
}
