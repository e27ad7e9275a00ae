package uk.co.beltebex.cipher.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import uk.co.beltebex.cipher.ui.messaging.ChatSearchScreen

@Composable
fun CipherNavGraph(
    startLoggedIn: Boolean,
    openSettings: Boolean = false,
    openFriends: Boolean = false,
    openConversationId: String? = null,
    deepLinkCode: String? = null,
    pendingVerifyEmail: String? = null,
    navController: NavHostController = rememberNavController(),
) {
    // The start route is chosen once from `startLoggedIn`; a session that ends later is handled by
    // the logout effect below, not by changing this value.
    val start = if (startLoggedIn) "conversations" else "login"

    // Root VM exposing whether a session is currently active.
    val rootVm: RootNavViewModel = hiltViewModel()
    // Collection pauses while the lifecycle is below STARTED, so a logout during that time is
    // picked up on return.
    val isLoggedIn by rootVm.loggedIn.collectAsStateWithLifecycle()

    // When the session ends, drop back to Login and clear the whole back stack with `popUpTo(0)`.
    // Keyed on `isLoggedIn` so the effect re-runs on every change; a cold start without a session
    // is already on Login.
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) {
            val current = navController.currentDestination?.route
            // Skipping when already on Login avoids stacking a second Login entry each time
            // `isLoggedIn` re-emits false.
            if (current != "login") {
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    // On the unauthenticated path, open email verification when an
    // address is waiting to be verified.
    LaunchedEffect(pendingVerifyEmail) {
        if (!startLoggedIn && !pendingVerifyEmail.isNullOrBlank()) {
            navController.navigate(Routes.verifyEmail(pendingVerifyEmail))
        }
    }

    // Push Settings on top of the current back stack when requested,
    // only if the app started with a session.
    LaunchedEffect(openSettings) {
        if (openSettings && startLoggedIn) {
            navController.navigate("settings")
        }
    }

    // Push Friends only after an authenticated start; keyed on the flag, so it fires on first
    // composition when true and again on each later change.
    LaunchedEffect(openFriends) {
        if (openFriends && startLoggedIn) {
            navController.navigate("friends")
        }
    }

    // Open the requested conversation directly when logged in.
    LaunchedEffect(openConversationId) {
        if (openConversationId != null && startLoggedIn) {
            navController.navigate(Routes.conversation(openConversationId))
        }
    }

    // Open New Message with the deep-link code when logged in.
    LaunchedEffect(deepLinkCode) {
        if (!deepLinkCode.isNullOrBlank() && startLoggedIn) {
            navController.navigate(Routes.newMessage(deepLinkCode))
        }
    }

    // The literal routes navigated to above ("login", "settings", "friends") must match these
    // patterns exactly or navigation throws.
    NavHost(navController = navController, startDestination = start) {
        composable("login") { LoginContent(navController) }
        composable(
            "verify_email/{email}",
            arguments = listOf(
                navArgument("email") {
                    // A path argument, so this route only matches when an email segment is
                    // present.
                    type = NavType.StringType
                },
            ),
        ) { with(VerifyEmailDestination(navController)) { Content(it) } }
        composable("forgot_password") { with(ForgotPasswordDestination(navController)) { Content(it) } }
        composable("conversations") { with(ConversationsDestination(navController)) { Content(it) } }
        composable("archived") { with(ArchivedConversationsDestination(navController)) { Content(it) } }
        composable("settings") { with(SettingsDestination(navController)) { Content(it) } }
        composable("friends") { FriendsDestination(navController)(this, it) }
        composable(
            "new_message?code={code}",
            arguments = listOf(
                navArgument("code") {
                    type = NavType.StringType
                    // Nullable with a null default so a bare `new_message` route, without
                    // `?code=`, still matches.
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { NewMessageContent(navController) }
        composable("new_group") { NewGroupContent(navController) }
        composable(
            "conversation/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { ConversationDetailContent(navController, it) }
        composable(
            "p2p/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { P2pChatContent(navController, it) }
        composable(
            "chat_media/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { ChatMediaContent(navController) }
        composable(
            "chat_search/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) {
            // A hit goes back to the chat beneath the settings.
            ChatSearchScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { navController.popBackStack(Routes.CONVERSATION, inclusive = false) },
            )
        }
        composable(
            "safety_number/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { SafetyNumberContent(navController) }
        composable(
            "conversation_settings/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { with(ConversationSettingsDestination(navController)) { Content(it) } }
    }
}
