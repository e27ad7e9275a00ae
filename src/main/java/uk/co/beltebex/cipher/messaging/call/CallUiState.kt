package uk.co.beltebex.cipher.messaging.call

/** The one call this device is in (or being rung for), as the call screen and notifications show it. */
data class CallUiState(
    val callId: String,
    val conversationId: String,
    val incoming: Boolean,
    val video: Boolean,
    val stage: CallStage,
    val peerName: String?,
    val cameraEnabled: Boolean,
    val speakerOn: Boolean,
    val micEnabled: Boolean = true,
    val participantCount: Int = 0,
    val errorMessage: String? = null,
    val avatarUrl: String? = null,
)
