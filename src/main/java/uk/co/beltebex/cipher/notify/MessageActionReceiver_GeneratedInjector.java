/*
 * Declares one void method that takes a MessageActionReceiver and is named for injecting it.
 */
package uk.co.beltebex.cipher.notify;

public interface MessageActionReceiver_GeneratedInjector {
  void injectMessageActionReceiver(MessageActionReceiver messageActionReceiver);
}
