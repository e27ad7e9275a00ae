package uk.co.beltebex.cipher.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class Hilt's Gradle plugin would generate for @AndroidEntryPoint MessageActionReceiver: injects the
 * receiver on its first onReceive; the subclass calls super.onReceive first.
 */
public abstract class Hilt_MessageActionReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((MessageActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectMessageActionReceiver(UnsafeCasts.<MessageActionReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }
}
