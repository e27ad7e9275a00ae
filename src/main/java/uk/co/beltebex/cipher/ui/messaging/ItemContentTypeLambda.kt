package uk.co.beltebex.cipher.ui.messaging

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Looks up the item at p1, then asks contentType for its type.
   */
  override fun invoke(p1: Int) = contentType(items[p1])
}
