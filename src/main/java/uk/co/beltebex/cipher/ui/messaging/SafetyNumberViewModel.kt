package uk.co.beltebex.cipher.ui.messaging

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import uk.co.beltebex.cipher.data.repository.CipherRepository
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager
import uk.co.beltebex.cipher.messaging.crypto.SafetyNumber

/**
 * Drives the per-conversation safety-number screen: looks up every
 * peer device in the conversation from [CipherRepository], fetches its
 * safety number via [CipherProtocolManager.safetyNumber], and exposes the
 * "verified" / "changed since verified" state per device for the UI to render.
 */
@HiltViewModel
class SafetyNumberViewModel @Inject constructor(
    private val repository: CipherRepository,
    private val protocol: CipherProtocolManager,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Construction fails with IllegalStateException when the navigation arguments lack
     * "conversationId".
     */
    private val conversationId: String = checkNotNull(savedStateHandle["conversationId"])

    private val _state = MutableStateFlow(SafetyNumberUiState())
    val state: StateFlow<SafetyNumberUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // On failure the previous rows stay visible; only loading and error change.
            _state.value = _state.value.copy(loading = true, error = null)
            // Only the repository lookup is wrapped here; the per-device protocol calls inside
            // onSuccess are not.
            runCatching { repository.peerDevicesFor(conversationId) }.fold(
                onSuccess = { peerDevices ->
                    val rows = peerDevices.deviceIds.mapNotNull { deviceId ->
                        val rawFingerprint = protocol.safetyNumber(deviceId) ?: return@mapNotNull null
                        // Devices whose safety number is null were dropped above, so every row has
                        // a formatted number.
                        PeerSafetyNumber(
                            deviceId = deviceId,
                            deviceLabel = shortLabel(deviceId),
                            safetyNumber = SafetyNumber.format(rawFingerprint),
                            verified = protocol.isVerified(deviceId),
                            // The pin never follows a changed key by itself (sending and receiving
                            // refuse it), so a change shows against the key the server now gives.
                            changedSinceVerified = protocol.verificationBroken(deviceId) ||
                                peerDevices.identityKeys[deviceId]?.let { protocol.identityChanged(deviceId, it) } == true,
                        )
                    }
                    _state.value = SafetyNumberUiState(
                        loading = false,
                        peerName = peerDevices.displayName,
                        peers = rows,
                        // Devices without a safety number are skipped, so an
                        // empty list means no session exists yet.
                        noSessionYet = rows.isEmpty(),
                        error = null,
                    )
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Couldn't load safety numbers. Check your connection and try again.",
                    )
                },
            )
        }
    }

    /**
     * The protocol change happens immediately, and refresh then reloads all rows, including
     * verification flags.
     */
    fun setVerified(deviceId: String, verified: Boolean) {
        if (verified) {
            protocol.markVerified(deviceId)
        } else {
            protocol.clearVerified(deviceId)
        }
        // Re-derive every row from scratch rather than patching one entry.
        refresh()
    }

    /**
     * After accepting, refresh reloads the rows so changedSinceVerified reflects the protocol
     * state.
     */
    fun acceptChange(deviceId: String) {
        protocol.acceptIdentityChange(deviceId)
        refresh()
    }

    /**
     * For example, "a1b2c3d4e5f6" becomes "Device a1b2c3d4"; shorter ids are kept whole.
     */
    private fun shortLabel(deviceId: String): String = "Device ${deviceId.take(8)}"
}
