/*
 * Fills four fields of a CipherApplication: the "authed" OkHttpClient, a P2pManager, a TokenStore
 * and a SessionManager. It keeps one Provider for each and calls get on each provider only when
 * injectMembers runs, then passes each value to a static setter that assigns the field directly.
 * Because the setters write straight to the fields from this package, those fields in
 * CipherApplication cannot be private.
 */
package uk.co.beltebex.cipher;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

import okhttp3.OkHttpClient;

import uk.co.beltebex.cipher.auth.SessionManager;
import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.messaging.p2p.P2pManager;

public final class CipherApplication_MembersInjector implements MembersInjector<CipherApplication> {
  /**
   * Supplies the qualified "authed" client marked on injectAuthedClient, not an unqualified
   * OkHttpClient binding.
   */
  private final Provider<OkHttpClient> authedClientProvider;

  private final Provider<P2pManager> p2pManagerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public CipherApplication_MembersInjector(Provider<OkHttpClient> authedClientProvider,
      Provider<P2pManager> p2pManagerProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.authedClientProvider = authedClientProvider;
    this.p2pManagerProvider = p2pManagerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  public static MembersInjector<CipherApplication> create(
      Provider<OkHttpClient> authedClientProvider, Provider<P2pManager> p2pManagerProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<SessionManager> sessionManagerProvider) {
    return new CipherApplication_MembersInjector(authedClientProvider, p2pManagerProvider, tokenStoreProvider, sessionManagerProvider);
  }

  @Override
  public void injectMembers(CipherApplication instance) {
    injectAuthedClient(instance, authedClientProvider.get());
    injectP2pManager(instance, p2pManagerProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
    injectSessionManager(instance, sessionManagerProvider.get());
  }

  @Named("authed")
  public static void injectAuthedClient(CipherApplication instance, OkHttpClient authedClient) {
    instance.authedClient = authedClient;
  }

  public static void injectP2pManager(CipherApplication instance, P2pManager p2pManager) {
    instance.p2pManager = p2pManager;
  }

  public static void injectTokenStore(CipherApplication instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }

  public static void injectSessionManager(CipherApplication instance,
      SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }
}
