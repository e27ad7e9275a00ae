/*
 * Declares the single hook through which a CallForegroundService gets its members injected.
 */
package uk.co.beltebex.cipher.messaging.call;

public interface CallForegroundService_GeneratedInjector {
  void injectCallForegroundService(CallForegroundService service);
}
