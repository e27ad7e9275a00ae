package uk.co.beltebex.cipher.ui.nav

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import uk.co.beltebex.cipher.auth.SessionManager

/** Exposes the session state the navigation graph branches on. */
@HiltViewModel
class RootNavViewModel @Inject constructor(sessionManager: SessionManager) : ViewModel() {
    /** true while logged in. */
    val loggedIn: StateFlow<Boolean> = sessionManager.loggedIn
}
