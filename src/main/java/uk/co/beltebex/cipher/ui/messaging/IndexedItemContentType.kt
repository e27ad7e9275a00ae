package uk.co.beltebex.cipher.ui.messaging

class IndexedItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Looks up the item at index, then asks contentType for its type.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
