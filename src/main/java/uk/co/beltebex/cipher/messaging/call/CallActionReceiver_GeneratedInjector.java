/*
 * Declares the single hook through which a CallActionReceiver gets its members injected.
 */
package uk.co.beltebex.cipher.messaging.call;

public interface CallActionReceiver_GeneratedInjector {
  void injectCallActionReceiver(CallActionReceiver receiver);
}
