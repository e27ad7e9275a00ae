/*
 * Base class for the application that holds its singleton dependency component and fills the
 * application's injected fields. The component manager is given a supplier that builds the
 * component with the application as its context module. onCreate injects the application before
 * the superclass's onCreate runs, and the injected flag makes any later call of hiltInternalInject
 * do nothing.
 */
package uk.co.beltebex.cipher;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class Hilt's Gradle plugin would generate for @HiltAndroidApp CipherApplication: it owns
 * the singleton component and injects the application before its onCreate body runs.
 */
public abstract class Hilt_CipherApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerCipherApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_CipherApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injecting before super.onCreate means the injected fields are already set when the rest of
    // the application's startup runs.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((CipherApplication_GeneratedInjector) generatedComponent()).injectCipherApplication(UnsafeCasts.<CipherApplication>unsafeCast(this));
    }
  }
}
