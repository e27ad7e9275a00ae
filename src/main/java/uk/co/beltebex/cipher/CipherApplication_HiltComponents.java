/*
 * Declares the dependency-injection component tree for the app as nested Dagger components and
 * subcomponents. SingletonC is the only @Component and the root; its builder modules hang
 * ActivityRetainedC and ServiceC below it, ActivityRetainedC holds ActivityC and ViewModelC,
 * ActivityC holds FragmentC and ViewC, and FragmentC holds ViewWithFragmentC. Each small builder
 * module names one child subcomponent and binds that child's Builder to the matching Hilt builder
 * type, which the Hilt component managers then obtain through the entry-point interfaces the
 * parent implements. The injector interfaces mixed into a component choose where a class takes its
 * dependencies from: the application, receivers and workers from SingletonC, two services from
 * ServiceC, MainActivity from ActivityC.
 */
package uk.co.beltebex.cipher;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import uk.co.beltebex.cipher.car.CarEntryPoint;
import uk.co.beltebex.cipher.di.AppModule;
import uk.co.beltebex.cipher.di.DatabaseModule;
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver_GeneratedInjector;
import uk.co.beltebex.cipher.messaging.call.CallForegroundService_GeneratedInjector;
import uk.co.beltebex.cipher.notify.CipherMessagingService_GeneratedInjector;
import uk.co.beltebex.cipher.notify.MessageActionReceiver_GeneratedInjector;
import uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.auth.LoginViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.friends.FriendsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.P2pViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.nav.RootNavViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.profile.ProfileViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.settings.SettingsViewModel_HiltModules;
import uk.co.beltebex.cipher.update.UpdateDownloadWorker;
import uk.co.beltebex.cipher.update.UpdateWorker;

public final class CipherApplication_HiltComponents {
  /**
   * Private and empty so the holder is never instantiated; only its nested types are used.
   */
  private CipherApplication_HiltComponents() {
  }

  /**
   * Leaf of the tree with no modules of its own; it is reachable only because FragmentC installs
   * ViewWithFragmentCBuilderModule, so it sees everything its fragment, activity and singleton
   * ancestors bind.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC through FragmentCBuilderModule; installing ViewWithFragmentCBuilderModule
   * makes ViewWithFragmentC its child, and implementing ViewWithFragmentComponentBuilderEntryPoint
   * lets ViewComponentManager fetch that builder from a fragment's component.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC through ViewCBuilderModule, with no modules, so a view component sees only
   * what the activity and its ancestors bind.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each of the fifteen ViewModel BindsModule entries here is paired with a KeyModule of the same
   * ViewModel in ActivityRetainedC, so a new ViewModel must be added to both lists; the
   * HiltViewModelFactory module and ViewModelFactoriesEntryPoint let the factory reach these
   * bindings through this component.
   */
  @Subcomponent(
      modules = {
          ChatMediaViewModel_HiltModules.BindsModule.class,
          ConversationDetailViewModel_HiltModules.BindsModule.class,
          ConversationSettingsViewModel_HiltModules.BindsModule.class,
          ConversationsViewModel_HiltModules.BindsModule.class,
          ForgotPasswordViewModel_HiltModules.BindsModule.class,
          FriendsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          NewGroupViewModel_HiltModules.BindsModule.class,
          NewMessageViewModel_HiltModules.BindsModule.class,
          P2pViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          RootNavViewModel_HiltModules.BindsModule.class,
          SafetyNumberViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          VerifyEmailViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC through ActivityCBuilderModule; its two builder modules make
   * FragmentC and ViewC its children, and the matching builder entry points let
   * FragmentComponentManager and ViewComponentManager obtain those builders. Implementing
   * MainActivity_GeneratedInjector ties MainActivity's injection to this component.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent,
      MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of SingletonC through ActivityRetainedCBuilderModule; it installs both
   * ActivityCBuilderModule and ViewModelCBuilderModule, so ActivityC and ViewModelC are siblings
   * that share whatever this component holds, along with the lifecycle and SavedStateHandle
   * modules. ActivityComponentBuilderEntryPoint lets ActivityComponentManager pull the ActivityC
   * builder from here.
   */
  @Subcomponent(
      modules = {
          ChatMediaViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          ConversationDetailViewModel_HiltModules.KeyModule.class,
          ConversationSettingsViewModel_HiltModules.KeyModule.class,
          ConversationsViewModel_HiltModules.KeyModule.class,
          ForgotPasswordViewModel_HiltModules.KeyModule.class,
          FriendsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          NewGroupViewModel_HiltModules.KeyModule.class,
          NewMessageViewModel_HiltModules.KeyModule.class,
          P2pViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          RootNavViewModel_HiltModules.KeyModule.class,
          SafetyNumberViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          VerifyEmailViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound to ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule, which
    // SingletonC installs.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Child of SingletonC through ServiceCBuilderModule and has no modules of its own; implementing
   * the two service injector interfaces means CallForegroundService and CipherMessagingService are
   * injected from this component with the singleton bindings above it.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent, CallForegroundService_GeneratedInjector,
      CipherMessagingService_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, making FragmentC its child.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC alongside FragmentCBuilderModule, so fragments and views under one
   * activity share the same parent.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC rather than ActivityC, so ViewModel components sit beside the
   * activity component.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, making ActivityC its child.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC, which makes ActivityRetainedC the top of the activity branch.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, so services skip the activity branch entirely.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent, CipherApplication_GeneratedInjector, CarEntryPoint,
      CallActionReceiver_GeneratedInjector, MessageActionReceiver_GeneratedInjector,
      UpdateDownloadWorker.UpdateDownloadEntryPoint, UpdateWorker.UpdateWorkerEntryPoint {
  }
}
