/*
 * Injects the call foreground service's fields from its service component before the subclass's
 * own onCreate code runs. A ServiceComponentManager is created lazily and only once, and
 * generatedComponent reads the component from it. inject casts that component to the service's
 * injector and injects this instance, at most once.
 */
package uk.co.beltebex.cipher.messaging.call;

import androidx.annotation.CallSuper;
import android.app.Service;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class Hilt's Gradle plugin would generate for @AndroidEntryPoint CallForegroundService: injects the
 * service from the service component before its onCreate runs.
 */
public abstract class Hilt_CallForegroundService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first, so injected fields are ready once super.onCreate returns into
    // subclass code.
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets later calls skip the lock. The second check
    // under the lock stops two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before injecting, so any later inject call returns at once, even if the
      // first injection threw.
      injected = true;
      ((CallForegroundService_GeneratedInjector) this.generatedComponent()).injectCallForegroundService(UnsafeCasts.<CallForegroundService>unsafeCast(this));
    }
  }
}
