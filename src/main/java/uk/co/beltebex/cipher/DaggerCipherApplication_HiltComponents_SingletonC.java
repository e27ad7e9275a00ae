/*
 * Wires the app's object graph with Dagger. Builder takes the application-context module and
 * creates SingletonCImpl, which holds DoubleCheck-wrapped providers for its shared objects and
 * hands out builders for retained-activity and service components. Child components keep
 * references to their parents instead of copies, so an activity, fragment, view or view-model
 * component reaches app-wide objects through singletonCImpl. Nothing is built until a provider's
 * get() runs; a SwitchingProvider then picks a construction case by its integer id and calls other
 * providers for its dependencies, which may build their own. The singleton providers keep one
 * shared instance each, while ViewModelCImpl builds a new ViewModel on every request.
 */
package uk.co.beltebex.cipher;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.squareup.moshi.Moshi;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import uk.co.beltebex.cipher.auth.AuthInterceptor;
import uk.co.beltebex.cipher.auth.SessionEvents;
import uk.co.beltebex.cipher.auth.SessionManager;
import uk.co.beltebex.cipher.auth.TokenAuthenticator;
import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.data.local.CipherDatabase;
import uk.co.beltebex.cipher.data.local.MessageDao;
import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.di.AppModule_AuthedClientFactory;
import uk.co.beltebex.cipher.di.AppModule_AuthedRetrofitFactory;
import uk.co.beltebex.cipher.di.AppModule_CipherApiFactory;
import uk.co.beltebex.cipher.di.AppModule_LoggingFactory;
import uk.co.beltebex.cipher.di.AppModule_MoshiFactory;
import uk.co.beltebex.cipher.di.AppModule_PlainApiFactory;
import uk.co.beltebex.cipher.di.AppModule_PlainClientFactory;
import uk.co.beltebex.cipher.di.AppModule_PlainRetrofitFactory;
import uk.co.beltebex.cipher.di.AppModule_SignalStoreBackendFactory;
import uk.co.beltebex.cipher.di.DatabaseModule_CipherDatabaseFactory;
import uk.co.beltebex.cipher.di.DatabaseModule_MessageDaoFactory;
import uk.co.beltebex.cipher.messaging.AttachmentIo;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.PayloadCodec;
import uk.co.beltebex.cipher.messaging.VoiceRecorder;
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver;
import uk.co.beltebex.cipher.messaging.call.CallActionReceiver_MembersInjector;
import uk.co.beltebex.cipher.messaging.call.CallForegroundService;
import uk.co.beltebex.cipher.messaging.call.CallForegroundService_MembersInjector;
import uk.co.beltebex.cipher.messaging.call.CallManager;
import uk.co.beltebex.cipher.messaging.call.CallRinger;
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager;
import uk.co.beltebex.cipher.messaging.crypto.CipherSignalStore;
import uk.co.beltebex.cipher.messaging.crypto.KeyValueBackend;
import uk.co.beltebex.cipher.messaging.p2p.P2pConnectionFactory;
import uk.co.beltebex.cipher.messaging.p2p.P2pManager;
import uk.co.beltebex.cipher.messaging.p2p.P2pSession;
import uk.co.beltebex.cipher.messaging.p2p.P2pSignalingClient;
import uk.co.beltebex.cipher.notify.CipherMessagingService;
import uk.co.beltebex.cipher.notify.CipherMessagingService_MembersInjector;
import uk.co.beltebex.cipher.notify.MessageActionReceiver;
import uk.co.beltebex.cipher.notify.MessageActionReceiver_MembersInjector;
import uk.co.beltebex.cipher.notify.MessageSyncManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.security.WipeController;
import uk.co.beltebex.cipher.settings.SettingsStore;
import uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel;
import uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.auth.LoginViewModel;
import uk.co.beltebex.cipher.ui.auth.LoginViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel;
import uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.friends.FriendsViewModel;
import uk.co.beltebex.cipher.ui.friends.FriendsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel;
import uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel;
import uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel;
import uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel;
import uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel;
import uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel;
import uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.P2pViewModel;
import uk.co.beltebex.cipher.ui.messaging.P2pViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel;
import uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.nav.RootNavViewModel;
import uk.co.beltebex.cipher.ui.nav.RootNavViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.profile.ProfileViewModel;
import uk.co.beltebex.cipher.ui.profile.ProfileViewModel_HiltModules;
import uk.co.beltebex.cipher.ui.settings.SettingsViewModel;
import uk.co.beltebex.cipher.ui.settings.SettingsViewModel_HiltModules;
import uk.co.beltebex.cipher.update.UpdateManager;
import uk.co.beltebex.cipher.update.UpdateNotifier;

/**
 * Only the static builder() entry point is public here; each component implementation below is a
 * private nested class, reached through that builder and the child builders the components hand
 * out.
 */
public final class DaggerCipherApplication_HiltComponents_SingletonC {
  private DaggerCipherApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a fresh Builder, and each build() makes a separate SingletonCImpl with its
   * own memoized instances. Two graphs built this way would not share a TokenStore, database or
   * any other singleton.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one module the root graph needs; every provider that needs a Context reads it
   * from this module through ApplicationContextModule_ProvideContextFactory.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null module, so a null never
     * reaches build(). Calling this twice keeps the second module.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Fails with an exception naming ApplicationContextModule if the setter was never called.
     * Otherwise it hands the module to SingletonCImpl, whose constructor only assigns providers
     * and builds no object yet.
     */
    public CipherApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the retained-activity component from the root. It carries singletonCImpl so the new
   * component can give its own children access to app-wide objects.
   */
  private static final class ActivityRetainedCBuilder implements CipherApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder is rejected here; build() rejects a holder that was never set, so both paths
      // fail before any component exists.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ActivityRetainedC build() {
      // The holder is passed to ActivityRetainedCImpl, whose initialize receives it but only sets
      // up the lifecycle provider.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Created only by ActivityRetainedCImpl.activityComponentBuilder(), so every activity component
   * it builds is bound to one retained component and the single root.
   */
  private static final class ActivityCBuilder implements CipherApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null activities are refused at once; build() separately refuses a missing one, so each
      // ActivityCImpl is created from a set, non-null activity.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Carries all three ancestors so a fragment component can pass them on to view-with-fragment
   * components and delegate view-model work to its activity.
   */
  private static final class FragmentCBuilder implements CipherApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.FragmentC build() {
      // The fragment is checked for presence, then handed to FragmentCImpl, which keeps only the
      // parent components.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * The deepest builder: it needs the fragment component as well as the activity chain, because
   * ViewWithFragmentCImpl stores all four parents.
   */
  private static final class ViewWithFragmentCBuilder implements CipherApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ViewWithFragmentC build() {
      // A missing view stops the build with an exception naming View.class before any component is
      // made.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Like ViewWithFragmentCBuilder but without a fragment parent; it is handed out by
   * ActivityCImpl.viewComponentBuilder().
   */
  private static final class ViewCBuilder implements CipherApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ViewC build() {
      // Requires the view to have been set, then creates a ViewCImpl over the activity chain.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builds the component that produces ViewModels. It keeps only the singleton and retained
   * parents, so ViewModels built through it can reach app-wide objects but not an Activity.
   */
  private static final class ViewModelCBuilder implements CipherApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ViewModelC build() {
      // Both inputs are mandatory and are checked in this order: if neither was set, the error
      // names SavedStateHandle first.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // The SavedStateHandle given here becomes the handle passed to every ViewModel this
      // component builds that takes one.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Only the root is a parent here, so a service component reaches app-wide objects and no
   * activity-level ones.
   */
  private static final class ServiceCBuilder implements CipherApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public CipherApplication_HiltComponents.ServiceC build() {
      // The Service must be set; ServiceCImpl receives it but stores only the root reference.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Holds its four parent components and exposes no bindings of its own beyond what the inherited
   * type declares.
   */
  private static final class ViewWithFragmentCImpl extends CipherApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.fragmentCImpl = fragmentCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Fragment-level component. It adds no providers of its own and forwards ViewModel factory
   * requests to its activity component.
   */
  private static final class FragmentCImpl extends CipherApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the activity, which builds a new factory on each call over the same 15-entry
     * key map and the same singleton and retained parents.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Passes itself as the fragment parent, together with the activity chain it was built with.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * View-level component: it holds its three parents and exposes nothing else.
   */
  private static final class ViewCImpl extends CipherApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Activity-level component. It injects MainActivity from singletons and is the source of the
   * ViewModel factory, key map and child builders for fragments, views and ViewModels.
   */
  private static final class ActivityCImpl extends CipherApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Runs the private injector that fills the activity's fields from the root graph.
      injectMainActivity2(mainActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds a new InternalFactoryFactory on every call, pairing the current ViewModel key map
      // with a fresh ViewModelCBuilder. Each ViewModel it later creates therefore gets its own
      // ViewModelCImpl and SavedStateHandle.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Builds a new immutable map on each call, keyed by the 15 class-name strings in
      // LazyClassKeyProvider, each with the Boolean its KeyModule.provide() returns.
      // ImmutableMap's build() throws IllegalArgumentException on a duplicate key, so listing one
      // class twice fails the first time the keys are read.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(15).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ChatMediaViewModel, Boolean.valueOf(ChatMediaViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationDetailViewModel, Boolean.valueOf(ConversationDetailViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationSettingsViewModel, Boolean.valueOf(ConversationSettingsViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationsViewModel, Boolean.valueOf(ConversationsViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_ForgotPasswordViewModel, Boolean.valueOf(ForgotPasswordViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_friends_FriendsViewModel, Boolean.valueOf(FriendsViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_LoginViewModel, Boolean.valueOf(LoginViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_NewGroupViewModel, Boolean.valueOf(NewGroupViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_NewMessageViewModel, Boolean.valueOf(NewMessageViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_P2pViewModel, Boolean.valueOf(P2pViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_profile_ProfileViewModel, Boolean.valueOf(ProfileViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_nav_RootNavViewModel, Boolean.valueOf(RootNavViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_SafetyNumberViewModel, Boolean.valueOf(SafetyNumberViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_settings_SettingsViewModel, Boolean.valueOf(SettingsViewModel_HiltModules.KeyModule.provide())).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_VerifyEmailViewModel, Boolean.valueOf(VerifyEmailViewModel_HiltModules.KeyModule.provide())).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a fresh builder each time; it does not reuse the one inside the factory from
      // getHiltInternalFactoryFactory().
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets nine fields in this order. Each value comes from a DoubleCheck provider, so
     * MainActivity gets the same instances as other users of the root. The first get() can build a
     * long chain: sessionManagerProvider alone builds the CipherApi, TokenStore,
     * CipherProtocolManager and CipherDatabase it depends on.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectSessionManager(instance, singletonCImpl.sessionManagerProvider.get());
      MainActivity_MembersInjector.injectSettingsStore(instance, singletonCImpl.settingsStoreProvider.get());
      MainActivity_MembersInjector.injectLockStore(instance, singletonCImpl.lockStoreProvider.get());
      MainActivity_MembersInjector.injectLockManager(instance, singletonCImpl.lockManagerProvider.get());
      MainActivity_MembersInjector.injectWipeController(instance, singletonCImpl.wipeControllerProvider.get());
      MainActivity_MembersInjector.injectCipherRepository(instance, singletonCImpl.cipherRepositoryProvider.get());
      MainActivity_MembersInjector.injectMessagingManager(instance, singletonCImpl.messagingManagerProvider.get());
      MainActivity_MembersInjector.injectMessageSyncManager(instance, singletonCImpl.messageSyncManagerProvider.get());
      MainActivity_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      return instance;
    }

    /**
     * Holds the fully qualified names used as keys by getViewModelKeys. LazyClassKeyMap matches a
     * requested Class against these strings, so renaming or moving a ViewModel class without
     * updating its string here breaks that lookup.
     */
    private static final class LazyClassKeyProvider {
      static String uk_co_beltebex_cipher_ui_messaging_ChatMediaViewModel = "uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel";

      static String uk_co_beltebex_cipher_ui_auth_LoginViewModel = "uk.co.beltebex.cipher.ui.auth.LoginViewModel";

      static String uk_co_beltebex_cipher_ui_profile_ProfileViewModel = "uk.co.beltebex.cipher.ui.profile.ProfileViewModel";

      static String uk_co_beltebex_cipher_ui_auth_ForgotPasswordViewModel = "uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_NewGroupViewModel = "uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationsViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel";

      static String uk_co_beltebex_cipher_ui_friends_FriendsViewModel = "uk.co.beltebex.cipher.ui.friends.FriendsViewModel";

      static String uk_co_beltebex_cipher_ui_auth_VerifyEmailViewModel = "uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_SafetyNumberViewModel = "uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationSettingsViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationDetailViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel";

      static String uk_co_beltebex_cipher_ui_settings_SettingsViewModel = "uk.co.beltebex.cipher.ui.settings.SettingsViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_NewMessageViewModel = "uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel";

      static String uk_co_beltebex_cipher_ui_nav_RootNavViewModel = "uk.co.beltebex.cipher.ui.nav.RootNavViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_P2pViewModel = "uk.co.beltebex.cipher.ui.messaging.P2pViewModel";

      ChatMediaViewModel chatMediaViewModel;

      LoginViewModel loginViewModel;

      ProfileViewModel profileViewModel;

      ForgotPasswordViewModel forgotPasswordViewModel;

      NewGroupViewModel newGroupViewModel;

      ConversationsViewModel conversationsViewModel;

      FriendsViewModel friendsViewModel;

      VerifyEmailViewModel verifyEmailViewModel;

      SafetyNumberViewModel safetyNumberViewModel;

      ConversationSettingsViewModel conversationSettingsViewModel;

      ConversationDetailViewModel conversationDetailViewModel;

      SettingsViewModel settingsViewModel;

      NewMessageViewModel newMessageViewModel;

      RootNavViewModel rootNavViewModel;

      P2pViewModel p2pViewModel;
    }
  }

  /**
   * Per-ViewModel component: one instance per ViewModelCBuilder.build(), holding one
   * SavedStateHandle and 15 ViewModel providers that dispatch through its own SwitchingProvider.
   */
  private static final class ViewModelCImpl extends CipherApplication_HiltComponents.ViewModelC {
    /**
     * Read by the SwitchingProvider cases that need a handle, so every ViewModel built from this
     * component instance sees the same SavedStateHandle.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * These providers are not wrapped in DoubleCheck, so each get() constructs a new ViewModel;
     * only the singleton dependencies passed to it are shared.
     */
    private Provider<ChatMediaViewModel> chatMediaViewModelProvider;

    private Provider<ConversationDetailViewModel> conversationDetailViewModelProvider;

    private Provider<ConversationSettingsViewModel> conversationSettingsViewModelProvider;

    private Provider<ConversationsViewModel> conversationsViewModelProvider;

    private Provider<ForgotPasswordViewModel> forgotPasswordViewModelProvider;

    private Provider<FriendsViewModel> friendsViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<NewGroupViewModel> newGroupViewModelProvider;

    private Provider<NewMessageViewModel> newMessageViewModelProvider;

    private Provider<P2pViewModel> p2pViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<RootNavViewModel> rootNavViewModelProvider;

    private Provider<SafetyNumberViewModel> safetyNumberViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<VerifyEmailViewModel> verifyEmailViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // The handle field is assigned before initialize runs. The providers created there read the
      // field only when get() is called, not during construction.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Ids 0 to 14 follow the alphabetical order of the ViewModel classes and must match the case
     * labels in SwitchingProvider.get(). Pairing a field with the wrong id would return a
     * different ViewModel type and fail with ClassCastException at the caller.
     */
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.chatMediaViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.conversationDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.conversationSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.conversationsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.forgotPasswordViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.friendsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.newGroupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.newMessageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.p2pViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.rootNavViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.safetyNumberViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.verifyEmailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Builds a new map on each call from the same 15 providers, keyed by the class names below.
      // Dagger's Provider is cast to the raw type so it can be stored as
      // javax.inject.Provider<ViewModel>.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(15).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ChatMediaViewModel, ((Provider) chatMediaViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationDetailViewModel, ((Provider) conversationDetailViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationSettingsViewModel, ((Provider) conversationSettingsViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_ConversationsViewModel, ((Provider) conversationsViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_ForgotPasswordViewModel, ((Provider) forgotPasswordViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_friends_FriendsViewModel, ((Provider) friendsViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_LoginViewModel, ((Provider) loginViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_NewGroupViewModel, ((Provider) newGroupViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_NewMessageViewModel, ((Provider) newMessageViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_P2pViewModel, ((Provider) p2pViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_profile_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_nav_RootNavViewModel, ((Provider) rootNavViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_messaging_SafetyNumberViewModel, ((Provider) safetyNumberViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_settings_SettingsViewModel, ((Provider) settingsViewModelProvider)).put(LazyClassKeyProvider.uk_co_beltebex_cipher_ui_auth_VerifyEmailViewModel, ((Provider) verifyEmailViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No assisted ViewModels are bound, so this map is empty and any lookup in it finds nothing.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * A second copy of the class-name keys, used by getHiltViewModelMap. It must list the same 15
     * classes as the activity-level copy: a class in the key map with no entry here would have no
     * provider in the ViewModel map.
     */
    private static final class LazyClassKeyProvider {
      static String uk_co_beltebex_cipher_ui_messaging_ChatMediaViewModel = "uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel";

      static String uk_co_beltebex_cipher_ui_auth_LoginViewModel = "uk.co.beltebex.cipher.ui.auth.LoginViewModel";

      static String uk_co_beltebex_cipher_ui_profile_ProfileViewModel = "uk.co.beltebex.cipher.ui.profile.ProfileViewModel";

      static String uk_co_beltebex_cipher_ui_auth_ForgotPasswordViewModel = "uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_NewGroupViewModel = "uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationsViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel";

      static String uk_co_beltebex_cipher_ui_friends_FriendsViewModel = "uk.co.beltebex.cipher.ui.friends.FriendsViewModel";

      static String uk_co_beltebex_cipher_ui_auth_VerifyEmailViewModel = "uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_SafetyNumberViewModel = "uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationSettingsViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_ConversationDetailViewModel = "uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel";

      static String uk_co_beltebex_cipher_ui_settings_SettingsViewModel = "uk.co.beltebex.cipher.ui.settings.SettingsViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_NewMessageViewModel = "uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel";

      static String uk_co_beltebex_cipher_ui_nav_RootNavViewModel = "uk.co.beltebex.cipher.ui.nav.RootNavViewModel";

      static String uk_co_beltebex_cipher_ui_messaging_P2pViewModel = "uk.co.beltebex.cipher.ui.messaging.P2pViewModel";

      ChatMediaViewModel chatMediaViewModel;

      LoginViewModel loginViewModel;

      ProfileViewModel profileViewModel;

      ForgotPasswordViewModel forgotPasswordViewModel;

      NewGroupViewModel newGroupViewModel;

      ConversationsViewModel conversationsViewModel;

      FriendsViewModel friendsViewModel;

      VerifyEmailViewModel verifyEmailViewModel;

      SafetyNumberViewModel safetyNumberViewModel;

      ConversationSettingsViewModel conversationSettingsViewModel;

      ConversationDetailViewModel conversationDetailViewModel;

      SettingsViewModel settingsViewModel;

      NewMessageViewModel newMessageViewModel;

      RootNavViewModel rootNavViewModel;

      P2pViewModel p2pViewModel;
    }

    /**
     * One provider class serves all 15 ViewModels by switching on id. This keeps the construction
     * code in one place and lets each case read the component's current singleton providers and
     * handle.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case builds a new ViewModel from the root's providers. For example, id 4 calls
        // cipherRepositoryProvider.get(); the first such call builds CipherRepository from the
        // authed CipherApi and TokenStore, and later ViewModels reuse that same repository.
        switch (id) {
          case 0: // uk.co.beltebex.cipher.ui.messaging.ChatMediaViewModel 
          // Receives the same MessagingManager and AttachmentIo instances as the other ViewModels,
          // plus this component's own SavedStateHandle.
          return (T) new ChatMediaViewModel(singletonCImpl.messagingManagerProvider.get(), singletonCImpl.attachmentIoProvider.get(), viewModelCImpl.savedStateHandle);

          case 1: // uk.co.beltebex.cipher.ui.messaging.ConversationDetailViewModel 
          // Takes ten arguments, nine app-wide objects and the handle. On a cold start this case
          // alone can build the messaging, lock, wipe, repository and call graphs.
          return (T) new ConversationDetailViewModel(singletonCImpl.messagingManagerProvider.get(), singletonCImpl.attachmentIoProvider.get(), singletonCImpl.voiceRecorderProvider.get(), singletonCImpl.lockStoreProvider.get(), singletonCImpl.lockManagerProvider.get(), singletonCImpl.wipeControllerProvider.get(), singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.callManagerProvider.get(), singletonCImpl.tokenStoreProvider.get(), viewModelCImpl.savedStateHandle);

          case 2: // uk.co.beltebex.cipher.ui.messaging.ConversationSettingsViewModel 
          return (T) new ConversationSettingsViewModel(singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.lockStoreProvider.get(), singletonCImpl.lockManagerProvider.get(), singletonCImpl.wipeControllerProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.tokenStoreProvider.get(), viewModelCImpl.savedStateHandle);

          case 3: // uk.co.beltebex.cipher.ui.messaging.ConversationsViewModel 
          // One of the ViewModels built without a SavedStateHandle, so the handle in this
          // component goes unused for it.
          return (T) new ConversationsViewModel(singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.updateManagerProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.lockStoreProvider.get(), singletonCImpl.lockManagerProvider.get());

          case 4: // uk.co.beltebex.cipher.ui.auth.ForgotPasswordViewModel 
          return (T) new ForgotPasswordViewModel(singletonCImpl.cipherRepositoryProvider.get());

          case 5: // uk.co.beltebex.cipher.ui.friends.FriendsViewModel 
          // cipherApiProvider is the API built over the authed client, not plainApiProvider.
          return (T) new FriendsViewModel(singletonCImpl.cipherApiProvider.get(), singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.messageSyncManagerProvider.get(), singletonCImpl.lockManagerProvider.get());

          case 6: // uk.co.beltebex.cipher.ui.auth.LoginViewModel 
          // LoginViewModel, ProfileViewModel and RootNavViewModel each take only
          // sessionManagerProvider.get(), so all three share one SessionManager.
          return (T) new LoginViewModel(singletonCImpl.sessionManagerProvider.get());

          case 7: // uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel 
          return (T) new NewGroupViewModel(singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.lockManagerProvider.get());

          case 8: // uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel 
          return (T) new NewMessageViewModel(singletonCImpl.cipherRepositoryProvider.get(), viewModelCImpl.savedStateHandle);

          case 9: // uk.co.beltebex.cipher.ui.messaging.P2pViewModel 
          // The first p2pManagerProvider.get() builds P2pManager together with its signaling
          // client, session factory and DAO. Later P2pViewModels reuse that instance.
          return (T) new P2pViewModel(singletonCImpl.p2pManagerProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.cipherApiProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.attachmentIoProvider.get(), viewModelCImpl.savedStateHandle);

          case 10: // uk.co.beltebex.cipher.ui.profile.ProfileViewModel 
          return (T) new ProfileViewModel(singletonCImpl.sessionManagerProvider.get());

          case 11: // uk.co.beltebex.cipher.ui.nav.RootNavViewModel 
          return (T) new RootNavViewModel(singletonCImpl.sessionManagerProvider.get());

          case 12: // uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel 
          // Passes the single CipherProtocolManager that MessagingManager, SessionManager and
          // CallManager also receive.
          return (T) new SafetyNumberViewModel(singletonCImpl.cipherRepositoryProvider.get(), singletonCImpl.cipherProtocolManagerProvider.get(), viewModelCImpl.savedStateHandle);

          case 13: // uk.co.beltebex.cipher.ui.settings.SettingsViewModel 
          return (T) new SettingsViewModel(singletonCImpl.settingsStoreProvider.get(), singletonCImpl.lockStoreProvider.get(), singletonCImpl.lockManagerProvider.get(), singletonCImpl.wipeControllerProvider.get(), singletonCImpl.sessionManagerProvider.get(), singletonCImpl.updateManagerProvider.get());

          case 14: // uk.co.beltebex.cipher.ui.auth.VerifyEmailViewModel 
          return (T) new VerifyEmailViewModel(singletonCImpl.sessionManagerProvider.get(), viewModelCImpl.savedStateHandle);

          // Ids are fixed at 0 to 14 in initialize, so reaching this branch means an id and a case
          // have fallen out of step; the AssertionError carries the bad id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-level component. It injects CallForegroundService and CipherMessagingService from root
   * singletons and holds nothing else.
   */
  private static final class ServiceCImpl extends CipherApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectCallForegroundService(CallForegroundService callForegroundService) {
      injectCallForegroundService2(callForegroundService);
    }

    @Override
    public void injectCipherMessagingService(CipherMessagingService cipherMessagingService) {
      injectCipherMessagingService2(cipherMessagingService);
    }

    /**
     * Sets a single field, so the service shares the CallManager used by the receivers,
     * MainActivity and CipherMessagingService.
     */
    private CallForegroundService injectCallForegroundService2(CallForegroundService instance) {
      CallForegroundService_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      return instance;
    }

    /**
     * Sets four fields in this order. If messageSyncManagerProvider runs first, it builds
     * MessageSyncManager with its MessagingManager and AttachmentIo before the session, token and
     * call objects are requested.
     */
    private CipherMessagingService injectCipherMessagingService2(CipherMessagingService instance) {
      CipherMessagingService_MembersInjector.injectSyncManager(instance, singletonCImpl.messageSyncManagerProvider.get());
      CipherMessagingService_MembersInjector.injectSessionManager(instance, singletonCImpl.sessionManagerProvider.get());
      CipherMessagingService_MembersInjector.injectTokenStore(instance, singletonCImpl.tokenStoreProvider.get());
      CipherMessagingService_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      return instance;
    }
  }

  /**
   * Retained-activity component. It owns one ActivityRetainedLifecycle and creates activity
   * components bound to itself.
   */
  private static final class ActivityRetainedCImpl extends CipherApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Assigned once in initialize. DoubleCheck makes every getActivityRetainedLifecycle() call on
     * this component return the same lifecycle object.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Wraps id 0 so the lifecycle is built on first request rather than when the component is
      // constructed.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The first call creates the lifecycle through the module factory; later calls on this
      // component return the cached instance.
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Single-case provider for this component: id 0 is the only valid value.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Built by the lifecycle module's static factory method with no arguments from the
          // graph.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Reached only if an id other than 0 were used; the error reports that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Root component. It owns the DoubleCheck providers for network clients, crypto, storage,
   * messaging, calls, sessions, locks, updates and settings, and serves them to child components,
   * injected app classes and the accessor methods.
   */
  private static final class SingletonCImpl extends CipherApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Each provider field is assigned once, in initialize or initialize2, wrapped in DoubleCheck,
     * so each object is constructed at most once per SingletonCImpl, even under concurrent first
     * calls.
     */
    private Provider<HttpLoggingInterceptor> loggingProvider;

    private Provider<TokenStore> tokenStoreProvider;

    private Provider<AuthInterceptor> authInterceptorProvider;

    /**
     * The client built with only the logging interceptor. It feeds plainRetrofitProvider,
     * P2pSignalingClient and UpdateManager.
     */
    private Provider<OkHttpClient> plainClientProvider;

    private Provider<Moshi> moshiProvider;

    private Provider<Retrofit> plainRetrofitProvider;

    /**
     * API built over the plain Retrofit and so over the client without AuthInterceptor.
     * TokenAuthenticator receives this provider itself, and UpdateManager receives the built API.
     */
    private Provider<CipherApi> plainApiProvider;

    private Provider<SessionEvents> sessionEventsProvider;

    private Provider<TokenAuthenticator> tokenAuthenticatorProvider;

    /**
     * The client built from logging, AuthInterceptor and TokenAuthenticator. It feeds
     * authedRetrofitProvider and is injected into CipherApplication.
     */
    private Provider<OkHttpClient> authedClientProvider;

    private Provider<P2pSignalingClient> p2pSignalingClientProvider;

    private Provider<KeyValueBackend> signalStoreBackendProvider;

    private Provider<CipherSignalStore> cipherSignalStoreProvider;

    private Provider<CipherProtocolManager> cipherProtocolManagerProvider;

    private Provider<Retrofit> authedRetrofitProvider;

    /**
     * API built over the authed Retrofit. This is the CipherApi passed to messaging, sessions,
     * calls, sync, the repository and the ViewModels.
     */
    private Provider<CipherApi> cipherApiProvider;

    private Provider<CipherDatabase> cipherDatabaseProvider;

    private Provider<PayloadCodec> payloadCodecProvider;

    private Provider<LockStore> lockStoreProvider;

    private Provider<MessagingManager> messagingManagerProvider;

    private Provider<P2pConnectionFactory> p2pConnectionFactoryProvider;

    private Provider<P2pManager> p2pManagerProvider;

    private Provider<SessionManager> sessionManagerProvider;

    private Provider<CipherRepository> cipherRepositoryProvider;

    private Provider<LockManager> lockManagerProvider;

    private Provider<CallManager> callManagerProvider;

    private Provider<CallRinger> callRingerProvider;

    private Provider<AttachmentIo> attachmentIoProvider;

    private Provider<MessageSyncManager> messageSyncManagerProvider;

    private Provider<UpdateManager> updateManagerProvider;

    private Provider<UpdateNotifier> updateNotifierProvider;

    private Provider<SettingsStore> settingsStoreProvider;

    private Provider<WipeController> wipeControllerProvider;

    private Provider<VoiceRecorder> voiceRecorderProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // Both initialize steps only assign providers; no get() runs until the constructor returns.
      // Any provider read before initialize2 finished would meet a null field for call,
      // attachment, sync, update, settings, wipe or voice objects.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * Not memoized here: each call asks DatabaseModule_MessageDaoFactory again, passing the single
     * memoized CipherDatabase.
     */
    private MessageDao messageDao() {
      return DatabaseModule_MessageDaoFactory.messageDao(cipherDatabaseProvider.get());
    }

    /**
     * Builds a new P2pSession.Factory on each call. Its only caller is case 10, whose result
     * DoubleCheck caches, so one factory ends up held by the P2pManager.
     */
    private P2pSession.Factory p2pSessionFactory() {
      return new P2pSession.Factory(p2pConnectionFactoryProvider.get(), cipherProtocolManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), moshiProvider.get());
    }

    /**
     * Assignment order does not follow the ids and does not need to, because a SwitchingProvider
     * reads sibling fields only inside get(). What matters is that each field here is paired with
     * the id of the case that builds its type.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      this.loggingProvider = DoubleCheck.provider(new SwitchingProvider<HttpLoggingInterceptor>(singletonCImpl, 1));
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 3));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 2));
      this.plainClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 7));
      this.moshiProvider = DoubleCheck.provider(new SwitchingProvider<Moshi>(singletonCImpl, 8));
      this.plainRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 6));
      this.plainApiProvider = DoubleCheck.provider(new SwitchingProvider<CipherApi>(singletonCImpl, 5));
      this.sessionEventsProvider = DoubleCheck.provider(new SwitchingProvider<SessionEvents>(singletonCImpl, 9));
      this.tokenAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenAuthenticator>(singletonCImpl, 4));
      this.authedClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 0));
      this.p2pSignalingClientProvider = DoubleCheck.provider(new SwitchingProvider<P2pSignalingClient>(singletonCImpl, 11));
      this.signalStoreBackendProvider = DoubleCheck.provider(new SwitchingProvider<KeyValueBackend>(singletonCImpl, 14));
      this.cipherSignalStoreProvider = DoubleCheck.provider(new SwitchingProvider<CipherSignalStore>(singletonCImpl, 13));
      this.cipherProtocolManagerProvider = DoubleCheck.provider(new SwitchingProvider<CipherProtocolManager>(singletonCImpl, 12));
      this.authedRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 17));
      this.cipherApiProvider = DoubleCheck.provider(new SwitchingProvider<CipherApi>(singletonCImpl, 16));
      this.cipherDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<CipherDatabase>(singletonCImpl, 18));
      this.payloadCodecProvider = DoubleCheck.provider(new SwitchingProvider<PayloadCodec>(singletonCImpl, 19));
      this.lockStoreProvider = DoubleCheck.provider(new SwitchingProvider<LockStore>(singletonCImpl, 20));
      this.messagingManagerProvider = DoubleCheck.provider(new SwitchingProvider<MessagingManager>(singletonCImpl, 15));
      this.p2pConnectionFactoryProvider = DoubleCheck.provider(new SwitchingProvider<P2pConnectionFactory>(singletonCImpl, 21));
      this.p2pManagerProvider = DoubleCheck.provider(new SwitchingProvider<P2pManager>(singletonCImpl, 10));
      this.sessionManagerProvider = DoubleCheck.provider(new SwitchingProvider<SessionManager>(singletonCImpl, 22));
      this.cipherRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CipherRepository>(singletonCImpl, 23));
      this.lockManagerProvider = DoubleCheck.provider(new SwitchingProvider<LockManager>(singletonCImpl, 24));
    }

    /**
     * The second half of the assignments. callManagerProvider depends on callRingerProvider and
     * messageSyncManagerProvider on attachmentIoProvider, but only at get() time, so their order
     * within this method has no effect.
     */
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.callRingerProvider = DoubleCheck.provider(new SwitchingProvider<CallRinger>(singletonCImpl, 26));
      this.callManagerProvider = DoubleCheck.provider(new SwitchingProvider<CallManager>(singletonCImpl, 25));
      this.attachmentIoProvider = DoubleCheck.provider(new SwitchingProvider<AttachmentIo>(singletonCImpl, 28));
      this.messageSyncManagerProvider = DoubleCheck.provider(new SwitchingProvider<MessageSyncManager>(singletonCImpl, 27));
      this.updateManagerProvider = DoubleCheck.provider(new SwitchingProvider<UpdateManager>(singletonCImpl, 29));
      this.updateNotifierProvider = DoubleCheck.provider(new SwitchingProvider<UpdateNotifier>(singletonCImpl, 30));
      this.settingsStoreProvider = DoubleCheck.provider(new SwitchingProvider<SettingsStore>(singletonCImpl, 31));
      this.wipeControllerProvider = DoubleCheck.provider(new SwitchingProvider<WipeController>(singletonCImpl, 32));
      this.voiceRecorderProvider = DoubleCheck.provider(new SwitchingProvider<VoiceRecorder>(singletonCImpl, 33));
    }

    @Override
    public void injectCipherApplication(CipherApplication cipherApplication) {
      injectCipherApplication2(cipherApplication);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so no Boolean is contributed under this binding.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call starts a new retained-activity component builder tied to this root.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Service components are built straight from the root, without a retained or activity
      // parent.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * These accessors return the memoized instances: repeated calls to messaging(), api(),
     * repository(), tokenStore(), lockManager() or lockStore() give the same object each time.
     */
    @Override
    public MessagingManager messaging() {
      return messagingManagerProvider.get();
    }

    @Override
    public CipherApi api() {
      return cipherApiProvider.get();
    }

    @Override
    public CipherRepository repository() {
      return cipherRepositoryProvider.get();
    }

    @Override
    public TokenStore tokenStore() {
      return tokenStoreProvider.get();
    }

    @Override
    public LockManager lockManager() {
      return lockManagerProvider.get();
    }

    @Override
    public LockStore lockStore() {
      return lockStoreProvider.get();
    }

    @Override
    public void injectCallActionReceiver(CallActionReceiver callActionReceiver) {
      injectCallActionReceiver2(callActionReceiver);
    }

    @Override
    public void injectMessageActionReceiver(MessageActionReceiver messageActionReceiver) {
      injectMessageActionReceiver2(messageActionReceiver);
    }

    @Override
    public UpdateManager updateManager() {
      // Shares one UpdateManager with UpdateNotifier, ConversationsViewModel and
      // SettingsViewModel.
      return updateManagerProvider.get();
    }

    @Override
    public UpdateNotifier updateNotifier() {
      return updateNotifierProvider.get();
    }

    /**
     * Sets four fields in this order. authedClientProvider.get() comes first, so on a cold start
     * it builds the logging interceptor, TokenStore, AuthInterceptor, SessionEvents and
     * TokenAuthenticator before the P2P graph is built.
     */
    private CipherApplication injectCipherApplication2(CipherApplication instance) {
      CipherApplication_MembersInjector.injectAuthedClient(instance, authedClientProvider.get());
      CipherApplication_MembersInjector.injectP2pManager(instance, p2pManagerProvider.get());
      CipherApplication_MembersInjector.injectTokenStore(instance, tokenStoreProvider.get());
      CipherApplication_MembersInjector.injectSessionManager(instance, sessionManagerProvider.get());
      return instance;
    }

    /**
     * The receiver gets the shared CallManager, the same instance the services and MainActivity
     * hold.
     */
    private CallActionReceiver injectCallActionReceiver2(CallActionReceiver instance) {
      CallActionReceiver_MembersInjector.injectCallManager(instance, callManagerProvider.get());
      return instance;
    }

    /**
     * Unlike the other three fields, the DAO comes from messageDao(), which asks the module
     * factory again on each injection instead of reading a cached provider.
     */
    private MessageActionReceiver injectMessageActionReceiver2(MessageActionReceiver instance) {
      MessageActionReceiver_MembersInjector.injectMessaging(instance, messagingManagerProvider.get());
      MessageActionReceiver_MembersInjector.injectApi(instance, cipherApiProvider.get());
      MessageActionReceiver_MembersInjector.injectMessageDao(instance, messageDao());
      MessageActionReceiver_MembersInjector.injectSyncManager(instance, messageSyncManagerProvider.get());
      return instance;
    }

    /**
     * Dispatches on id to build each root object. Ids 0 to 33 map to switch cases, and each field
     * in initialize or initialize2 is bound to exactly one of them.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Worked trace of a cold cipherApiProvider.get(): case 16 asks for the authed Retrofit
        // (17), which asks for the authed client (0). That needs logging (1), AuthInterceptor (2),
        // which builds TokenStore (3), and TokenAuthenticator (4), which reuses TokenStore and
        // builds SessionEvents (9). Case 17 then adds Moshi (8). Each result is cached by its
        // DoubleCheck wrapper.
        switch (id) {
          case 0: // okhttp3.OkHttpClient 
          // The only client that combines logging, token attachment and the token authenticator.
          return (T) AppModule_AuthedClientFactory.authedClient(singletonCImpl.loggingProvider.get(), singletonCImpl.authInterceptorProvider.get(), singletonCImpl.tokenAuthenticatorProvider.get());

          case 1: // okhttp3.logging.HttpLoggingInterceptor 
          // Takes no dependencies; the one instance is shared by both HTTP clients.
          return (T) AppModule_LoggingFactory.logging();

          case 2: // uk.co.beltebex.cipher.auth.AuthInterceptor 
          // Receives the shared TokenStore, so it sees the same store that TokenAuthenticator and
          // the other TokenStore users receive.
          return (T) new AuthInterceptor(singletonCImpl.tokenStoreProvider.get());

          case 3: // uk.co.beltebex.cipher.auth.TokenStore 
          // Built from the application Context alone; many cases below call
          // tokenStoreProvider.get(), and all of them receive this one instance.
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // uk.co.beltebex.cipher.auth.TokenAuthenticator 
          // plainApiProvider is passed as a Provider, not as an API, so building the authenticator
          // does not build the plain Retrofit chain; that happens when the authenticator first
          // calls get(). It never touches authedClientProvider, the client it is part of.
          return (T) new TokenAuthenticator(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.plainApiProvider, singletonCImpl.sessionEventsProvider.get());

          case 5: // uk.co.beltebex.cipher.data.api.CipherApi 
          // Builds the plain API from plainRetrofitProvider, which in turn uses the plain client
          // and shared Moshi.
          return (T) AppModule_PlainApiFactory.plainApi(singletonCImpl.plainRetrofitProvider.get());

          case 6: // retrofit2.Retrofit 
          return (T) AppModule_PlainRetrofitFactory.plainRetrofit(singletonCImpl.plainClientProvider.get(), singletonCImpl.moshiProvider.get());

          case 7: // okhttp3.OkHttpClient 
          // Uses only the shared logging interceptor, so requests on this client carry no
          // AuthInterceptor or TokenAuthenticator.
          return (T) AppModule_PlainClientFactory.plainClient(singletonCImpl.loggingProvider.get());

          case 8: // com.squareup.moshi.Moshi 
          // One Moshi instance is shared by both Retrofits, PayloadCodec, the P2P classes and
          // CallManager.
          return (T) AppModule_MoshiFactory.moshi();

          case 9: // uk.co.beltebex.cipher.auth.SessionEvents 
          return (T) new SessionEvents();

          case 10: // uk.co.beltebex.cipher.messaging.p2p.P2pManager 
          // Takes eight arguments. The session factory is made here by p2pSessionFactory(), and
          // the DAO by messageDao(), at the moment P2pManager is first built.
          return (T) new P2pManager(singletonCImpl.p2pSignalingClientProvider.get(), singletonCImpl.cipherProtocolManagerProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.cipherApiProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.p2pSessionFactory(), singletonCImpl.messageDao(), singletonCImpl.moshiProvider.get());

          case 11: // uk.co.beltebex.cipher.messaging.p2p.P2pSignalingClient 
          // Built on the plain client, not the authed one; it also receives TokenStore and Moshi.
          // CallManager gets this same signaling client.
          return (T) new P2pSignalingClient(singletonCImpl.plainClientProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.moshiProvider.get());

          case 12: // uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager 
          // Crypto chain: this case asks for CipherSignalStore (13), which asks for the key-value
          // backend (14), which is built from the application Context.
          return (T) new CipherProtocolManager(singletonCImpl.cipherSignalStoreProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 13: // uk.co.beltebex.cipher.messaging.crypto.CipherSignalStore 
          return (T) new CipherSignalStore(singletonCImpl.signalStoreBackendProvider.get());

          case 14: // uk.co.beltebex.cipher.messaging.crypto.KeyValueBackend 
          return (T) AppModule_SignalStoreBackendFactory.signalStoreBackend(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // uk.co.beltebex.cipher.messaging.MessagingManager 
          // Takes seven arguments. The Context, authed API, protocol manager, token store, a DAO
          // from messageDao(), PayloadCodec and LockStore all resolve on first build.
          return (T) new MessagingManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cipherApiProvider.get(), singletonCImpl.cipherProtocolManagerProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.messageDao(), singletonCImpl.payloadCodecProvider.get(), singletonCImpl.lockStoreProvider.get());

          case 16: // uk.co.beltebex.cipher.data.api.CipherApi 
          return (T) AppModule_CipherApiFactory.cipherApi(singletonCImpl.authedRetrofitProvider.get());

          case 17: // retrofit2.Retrofit 
          // Same Moshi as the plain Retrofit but the authed client, so the two Retrofits differ
          // only in their HTTP client.
          return (T) AppModule_AuthedRetrofitFactory.authedRetrofit(singletonCImpl.authedClientProvider.get(), singletonCImpl.moshiProvider.get());

          case 18: // uk.co.beltebex.cipher.data.local.CipherDatabase 
          // The database is opened through the module factory from the application Context;
          // messageDao() reads this cached instance on every call.
          return (T) DatabaseModule_CipherDatabaseFactory.cipherDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // uk.co.beltebex.cipher.messaging.PayloadCodec 
          return (T) new PayloadCodec(singletonCImpl.moshiProvider.get());

          case 20: // uk.co.beltebex.cipher.security.LockStore 
          return (T) new LockStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // uk.co.beltebex.cipher.messaging.p2p.P2pConnectionFactory 
          return (T) new P2pConnectionFactory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // uk.co.beltebex.cipher.auth.SessionManager 
          // SessionManager and TokenAuthenticator receive the same SessionEvents instance from
          // case 9.
          return (T) new SessionManager(singletonCImpl.cipherApiProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.cipherProtocolManagerProvider.get(), singletonCImpl.messageDao(), singletonCImpl.sessionEventsProvider.get());

          case 23: // uk.co.beltebex.cipher.data.repository.CipherRepository 
          return (T) new CipherRepository(singletonCImpl.cipherApiProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 24: // uk.co.beltebex.cipher.security.LockManager 
          // Depends only on LockStore; LockStore itself is shared with MessagingManager,
          // MessageSyncManager and the ViewModels.
          return (T) new LockManager(singletonCImpl.lockStoreProvider.get());

          case 25: // uk.co.beltebex.cipher.messaging.call.CallManager 
          // Takes eight arguments, including the shared P2P signaling client and a CallRinger from
          // case 26. It is the only user of CallRinger in this graph.
          return (T) new CallManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cipherApiProvider.get(), singletonCImpl.cipherProtocolManagerProvider.get(), singletonCImpl.p2pSignalingClientProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.callRingerProvider.get(), singletonCImpl.moshiProvider.get());

          case 26: // uk.co.beltebex.cipher.messaging.call.CallRinger 
          return (T) new CallRinger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 27: // uk.co.beltebex.cipher.notify.MessageSyncManager 
          // Building it also builds AttachmentIo (28) if no one has asked for it yet.
          return (T) new MessageSyncManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cipherApiProvider.get(), singletonCImpl.messagingManagerProvider.get(), singletonCImpl.attachmentIoProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.lockStoreProvider.get());

          case 28: // uk.co.beltebex.cipher.messaging.AttachmentIo 
          return (T) new AttachmentIo(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // uk.co.beltebex.cipher.update.UpdateManager 
          // Uses the plain API and plain client, so its requests go out without AuthInterceptor or
          // TokenAuthenticator.
          return (T) new UpdateManager(singletonCImpl.plainApiProvider.get(), singletonCImpl.plainClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // uk.co.beltebex.cipher.update.UpdateNotifier 
          // Receives the same UpdateManager as the ViewModels and the updateManager() accessor.
          return (T) new UpdateNotifier(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.updateManagerProvider.get());

          case 31: // uk.co.beltebex.cipher.settings.SettingsStore 
          return (T) new SettingsStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // uk.co.beltebex.cipher.security.WipeController 
          // Gets a DAO from messageDao() at build time together with the shared CipherRepository.
          return (T) new WipeController(singletonCImpl.messageDao(), singletonCImpl.cipherRepositoryProvider.get());

          case 33: // uk.co.beltebex.cipher.messaging.VoiceRecorder 
          return (T) new VoiceRecorder(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Ids are fixed at 0 to 33, so this branch fires only if a field's id and the case
          // labels drift apart; the AssertionError carries the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
