/*
 * Declares one void method that takes a CipherMessagingService and is named for injecting it.
 */
package uk.co.beltebex.cipher.notify;

public interface CipherMessagingService_GeneratedInjector {
  void injectCipherMessagingService(CipherMessagingService cipherMessagingService);
}
