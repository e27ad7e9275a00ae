package uk.co.beltebex.cipher.ui.messaging

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ConversationsViewModel::moveToFolder
internal class MoveToFolderFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String?, Unit>,
    FunctionReferenceImpl(
        2,
        viewModel,
        ConversationsViewModel::class.java,
        "moveToFolder",
        "moveToFolder(Ljava/lang/String;Ljava/lang/String;)V",
        0
    ) {
    /**
     * p2 may be null and is forwarded as is; the descriptor lists it as Ljava/lang/String; either
     * way.
     */
    override fun invoke(p1: String, p2: String?) = viewModel.moveToFolder(p1, p2)
}
