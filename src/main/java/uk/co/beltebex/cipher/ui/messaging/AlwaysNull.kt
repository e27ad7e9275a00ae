/*
 * A one-argument function that ignores its input and always returns null.
 */
package uk.co.beltebex.cipher.ui.messaging

object AlwaysNull : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
