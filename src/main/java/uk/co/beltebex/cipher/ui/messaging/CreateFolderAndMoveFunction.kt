package uk.co.beltebex.cipher.ui.messaging

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ConversationsViewModel::createFolderAndMove
internal class CreateFolderAndMoveFunction(private val viewModel: ConversationsViewModel) :
    Function2<String, String, Unit>,
    FunctionReferenceImpl(
        2,
        viewModel,
        ConversationsViewModel::class.java,
        "createFolderAndMove",
        "createFolderAndMove(Ljava/lang/String;Ljava/lang/String;)V",
        0
    ) {
    /**
     * Arity 2 and the descriptor must stay in step with createFolderAndMove's parameters, since
     * reflection and reference equality read them.
     */
    override fun invoke(p1: String, p2: String) = viewModel.createFolderAndMove(p1, p2)
}
