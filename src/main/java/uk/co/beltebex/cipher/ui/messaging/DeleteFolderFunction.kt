package uk.co.beltebex.cipher.ui.messaging

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ConversationsViewModel::deleteFolder
internal class DeleteFolderFunction(private val viewModel: ConversationsViewModel) :
    Function1<String, Unit>,
    FunctionReferenceImpl(
        1,
        viewModel,
        ConversationsViewModel::class.java,
        "deleteFolder",
        "deleteFolder(Ljava/lang/String;)V",
        0
    ) {
    /**
     * Arity 1 and the descriptor must match deleteFolder's single String parameter for reflection
     * and equality.
     */
    override fun invoke(p1: String) = viewModel.deleteFolder(p1)
}
