/*
 * Routes call-action broadcasts to the injected CallManager, hanging up or declining depending on
 * the intent action; any other action is ignored.
 */
package uk.co.beltebex.cipher.messaging.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Handles the hang-up and decline call action broadcasts.
 */
@AndroidEntryPoint
class CallActionReceiver : Hilt_CallActionReceiver() {

    @Inject lateinit var callManager: CallManager

    override fun onReceive(context: Context, intent: Intent) {
        // This super call has to run first, because it fills in callManager through Hilt before
        // the when block uses it.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_HANGUP -> callManager.hangup()
            ACTION_DECLINE -> callManager.declineIncoming()
        }
    }

    companion object {
        const val ACTION_HANGUP = "uk.co.beltebex.cipher.call.HANGUP"
        const val ACTION_DECLINE = "uk.co.beltebex.cipher.call.DECLINE"
    }
}
