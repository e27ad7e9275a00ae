package uk.co.beltebex.cipher.ui.messaging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.beltebex.cipher.security.LockMethod

// Emits the current effective lock method each time the upstream flow emits.
internal class EffectiveLockMethodFlow(
    private val upstream: Flow<Int>,
    private val model: ConversationDetailViewModel,
) : Flow<LockMethod> {
    override suspend fun collect(collector: FlowCollector<LockMethod>) {
        upstream.collect {
            // The upstream value is ignored and only triggers re-reading effectiveMethod for the
            // current model.scope.
            collector.emit(model.lockStore.effectiveMethod(model.scope))
        }
    }
}
