package uk.co.beltebex.cipher.ui.messaging

/**
 * Maps an index in a lazy list to the key of the item at that index.
 */
class IndexedItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * An index outside items throws IndexOutOfBoundsException before key runs.
   */
  override fun invoke(index: Int) = key(items[index])
}
