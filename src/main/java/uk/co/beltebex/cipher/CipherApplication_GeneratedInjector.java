/*
 * ActivityC's parent SingletonC implements this, so the app-wide component supplies
 * CipherApplication injection.
 */
package uk.co.beltebex.cipher;

public interface CipherApplication_GeneratedInjector {
  void injectCipherApplication(CipherApplication cipherApplication);
}
