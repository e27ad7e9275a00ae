package uk.co.beltebex.cipher.ui.friends

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import uk.co.beltebex.cipher.data.dto.FriendRequestDto

/** Text button shown next to a pending outgoing request. */
internal class PendingRequestActions(
        private val viewModel: FriendsViewModel,
        private val request: FriendRequestDto,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        // Bits 3 equal to 2 mean the call is marked unchanged. If the composer also allows
        // skipping, the button is kept as it was.
        if ((`$changed` and 3) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-960480221, `$changed`, -1, "uk.co.beltebex.cipher.ui.friends.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FriendsScreen.kt:142)")
            }
            `$composer`.startReplaceGroup(-1417737678)
            // The cancel callback is rebuilt only when viewModel or request changes. This keeps
            // onClick stable across recompositions, so TextButton can skip.
            val invalid =
                    `$composer`.changedInstance(viewModel) or
                            `$composer`.changed(request)
            var rememberedClick = `$composer`.rememberedValue()
            // Composer.Empty means the slot was never filled, which happens on the first
            // composition.
            if (invalid || rememberedClick === Composer.Empty) {
                rememberedClick = CancelPendingRequest(viewModel, request)
                `$composer`.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as Function0<Unit>
            `$composer`.endReplaceGroup()
            // onClick cancels this specific request, because the callback captured it when it was
            // remembered.
            TextButton(
                    onClick,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$FriendsScreenKt`.`lambda-10`,
                    `$composer`,
                    805306368,
                    510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
