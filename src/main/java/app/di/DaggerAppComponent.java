/*
 * Builds the app's dependency graph as a tree of nested components. DaggerAppComponent.builder()
 * takes the application context module, and build() returns AppComponentImpl, which holds each
 * app-level binding as a lazily built, cached provider. Retained, activity, fragment and view
 * model components are made from builders that their parent returns. Each child keeps references
 * to its parents and reads app-level fields through them. Every level resolves bindings through an
 * int-switch SwitchingProvider, so the id given to a field's provider must match the case that
 * builds its type.
 */
package app.di;

import app.flap.FlapApi;

import config.DisplayConfigProvider;
import config.FlapConfigProvider;
import config.LocaleProvider;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import customfeed.CustomFeedTuningViewModel;
import customfeed.CustomFeedTuningViewModelBindingKey;
import customfeed.CustomFeedTuningViewModelKey;
import customfeed.CustomFeedViewModel;
import customfeed.CustomFeedViewModelBindingKey;
import customfeed.CustomFeedViewModelKeyModule;
import customfeed.SourcesRepository;

import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.composeBridge.ComposeBridgeActivity;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedFollowViewModelKeyModule;
import flipboard.activities.RecommendedFollowViewModelBindingKey;
import flipboard.activities.RecommendedFollowViewModelKey;
import flipboard.activities.TopicPickerFactory;
import flipboard.activities.TopicPickerViewModelKeyModule;
import flipboard.activities.TopicPickerViewModelBindingKey;
import flipboard.activities.TopicPickerViewModelKey;
import flipboard.activities.BranchInviteViewModelKeyModule;
import flipboard.activities.FirstLaunchFieldInjector;
import flipboard.activities.BranchInviteViewModelBindingKey;
import flipboard.activities.BranchViewModel;
import flipboard.activities.BranchInviteViewModelKey;
import flipboard.activities.BranchViewModelKeyModule;
import flipboard.activities.BranchViewModelBindingKey;
import flipboard.activities.BranchViewModelKey;
import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.gui.MagazineInfoViewModelKeyModule;
import flipboard.gui.MagazineInfoViewModelBindingKey;
import flipboard.jira.ReportIssueActivity;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.flipboard.flip.MagazinePickerViewModel;
import com.flipboard.flip.MagazinePickerViewModelKeyModule;
import com.flipboard.flip.MagazinePickerViewModelBindingKey;
import com.flipboard.flip.MagazinePickerViewModelKey;
import com.flipboard.flip.CreateFlipViewModel;
import com.flipboard.flip.CreateFlipViewModelKeyModule;
import com.flipboard.flip.CreateFlipViewModelBindingKey;
import com.flipboard.flip.CreateFlipViewModelKey;

import app.mentions.MentionsViewModelKey;

import commentary.FlipsCommentaryViewModel;
import commentary.FlipsCommentaryViewModelBindingKey;
import commentary.FlipsCommentaryViewModelKey;
import commentary.CommentaryViewModel;
import commentary.CommentaryViewModelKeyModule;
import commentary.CommentaryViewModelBindingKey;
import commentary.CommentaryViewModelKey;
import commentary.LikesCommentaryViewModel;
import commentary.LikesCommentaryViewModelKeyModule;
import commentary.LikesCommentaryViewModelBindingKey;
import commentary.LikesCommentaryViewModelKey;
import commentary.CommentaryRepository;

/**
 * Holds no state itself. builder() is its only member, and every component type below is a private
 * nested class reached from the Builder it returns.
 */
public final class DaggerAppComponent {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only applicationModule has a setter. The other four module fields stay null until build()
     * fills them, so a caller cannot supply its own FlapClientFactory, BranchSdkFactory,
     * NetworkModule or StorageModule through this builder.
     */
    public static final class Builder {
        private dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule;

        private app.flap.FlapClientFactory flapClientFactory;

        private BranchSdkFactory branchSdkFactory;

        private NetworkModule networkModule;

        private StorageModule storageModule;

        public Builder applicationModule(dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule) {
            // checkNotNull throws NullPointerException for a null argument, so passing null fails
            // here, while never calling this setter fails later in build().
            this.applicationModule = dagger.internal.Preconditions.checkNotNull(applicationModule);
            return this;
        }

        public SectionComponent build() {
            // applicationModule is the only input with no default; it is passed to Preconditions.checkBuilderRequirement with
            // its class instead of being created.
            dagger.internal.Preconditions.checkBuilderRequirement(applicationModule, dagger.hilt.android.internal.modules.ApplicationContextModule.class);
            // On a second build() with the same builder these fields are no longer null. Both
            // components then share the module objects made by the first call, while each
            // AppComponentImpl still creates and caches its own bindings.
            if (flapClientFactory == null) {
                this.flapClientFactory = new app.flap.FlapClientFactory();
            }
            if (branchSdkFactory == null) {
                this.branchSdkFactory = new BranchSdkFactory();
            }
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (storageModule == null) {
                this.storageModule = new StorageModule();
            }
            // The constructor order is context module, FlapClientFactory, BranchSdkFactory,
            // NetworkModule, StorageModule. AppComponentImpl stores the FlapClientFactory as
            // feedModule and the BranchSdkFactory as activityModule.
            return new AppComponentImpl(applicationModule, flapClientFactory, branchSdkFactory, networkModule, storageModule);
        }

        /**
         * Private, so builder() is the only way to obtain one.
         */
        private Builder() {
        }
    }

    /**
     * Each builder serves one retained component for this app component. build() passes the holder
     * given to savedStateHandleHolder() to Preconditions.checkBuilderRequirement before creating the component.
     */
    private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        private final AppComponentImpl appComponent;

        private dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder;

        private ActivityRetainedComponentBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public ActivityRetainedComponentBuilder savedStateHandleHolder(dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder) {
            // A null holder throws NullPointerException here. Skipping the call leaves the field
            // null, and build() then rejects it.
            this.savedStateHandleHolder = dagger.internal.Preconditions.checkNotNull(savedStateHandleHolder);
            return this;
        }

        @Override
        public ActivityRetainedComponent build() {
            dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandleHolder, dagger.hilt.android.internal.managers.SavedStateHandleHolder.class);
            // Each build() returns a new retained component with its own cached lifecycle, even
            // when it is called again on the same builder.
            return new ActivityRetainedComponentImpl(appComponent, savedStateHandleHolder);
        }
    }

    /**
     * activityComponentBuilder() on a retained component returns a new builder each time, so one retained component can
     * parent several activity components.
     */
    private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private Activity activity;

        private ActivityComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        @Override
        public ActivityComponentBuilder activity(Activity activity) {
            this.activity = dagger.internal.Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponent build() {
            // Calling build() without activity() first throws IllegalStateException from
            // checkBuilderRequirement, which names Activity as the missing input.
            dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityComponentImpl(appComponent, activityRetainedComponent, activity);
        }
    }

    /**
     * Holds only parent references. The fragment from fragment() is checked in build() and handed on, and
     * everything injected comes from app-level fields.
     */
    private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private final ActivityComponentImpl activityComponent;

        private Fragment fragment;

        private FragmentComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            this.activityComponent = activityComponent;
        }

        @Override
        public FragmentComponentBuilder fragment(Fragment fragment) {
            this.fragment = dagger.internal.Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public FragmentComponent build() {
            dagger.internal.Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            // All three parents are passed down so the fragment component can reach the activity
            // component's view model factory as well as the app-level providers.
            return new FragmentComponentImpl(appComponent, activityRetainedComponent, activityComponent, fragment);
        }
    }

    /**
     * Both inputs go through Preconditions.checkBuilderRequirement in build(), savedStateHandle first and then
     * viewModelLifecycle.
     */
    private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private androidx.lifecycle.SavedStateHandle savedStateHandle;

        private dagger.hilt.android.ViewModelLifecycle viewModelLifecycle;

        private ViewModelComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        @Override
        public ViewModelComponentBuilder viewModelLifecycle(dagger.hilt.android.ViewModelLifecycle viewModelLifecycle) {
            // The setters may be called in either order, since nothing is read until build().
            this.viewModelLifecycle = dagger.internal.Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        @Override
        public ViewModelComponentBuilder savedStateHandle(androidx.lifecycle.SavedStateHandle savedStateHandle) {
            this.savedStateHandle = dagger.internal.Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelComponent build() {
            dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandle, androidx.lifecycle.SavedStateHandle.class);
            dagger.internal.Preconditions.checkBuilderRequirement(viewModelLifecycle, dagger.hilt.android.ViewModelLifecycle.class);
            // Each build() gives a fresh ViewModelComponentImpl with 16 new SwitchingProviders, so
            // view models made through separate builders share no view-model-level state.
            return new ViewModelComponentImpl(appComponent, activityRetainedComponent, savedStateHandle, viewModelLifecycle);
        }
    }

    /**
     * Hilt keeps this component across configuration changes of an activity. It caches one
     * ActivityRetainedLifecycle and hands out activity-component builders that point back to it,
     * so every activity component made from it shares that lifecycle object and the same
     * AppComponentImpl.
     */
    private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponent {
        private final AppComponentImpl appComponent;

        /**
         * Alias of this, passed to child builders and to SwitchingProvider so they hold a
         * reference to this component.
         */
        private final ActivityRetainedComponentImpl self = this;

        /**
         * Set once in initialize, so every call to getActivityRetainedLifecycle() goes through this same wrapped provider for
         * id 0.
         */
        dagger.internal.Provider<dagger.hilt.android.ActivityRetainedLifecycle> lazyProvider;

        ActivityRetainedComponentImpl(AppComponentImpl appComponent, dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder) {
            this.appComponent = appComponent;
            initialize(savedStateHandleHolder);
        }

        @SuppressWarnings("unchecked")
        private void initialize(final dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder) {
            // The DoubleCheck wrapper makes the first get() call the lifecycle factory and makes
            // every later get() return that same object. Without it, each call to
            // getActivityRetainedLifecycle() would get a new result from the factory.
            this.lazyProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, self, 0));
        }

        @Override
        public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
            // A new builder per call, so one retained component can yield several activity
            // components, each tied to this component and its app component.
            return new ActivityComponentBuilder(appComponent, self);
        }

        @Override
        public dagger.hilt.android.ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return lazyProvider.get();
        }

        private static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
            private final AppComponentImpl appComponent;

            private final ActivityRetainedComponentImpl self;

            private final int providerId;

            SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl self, int providerId) {
                this.appComponent = appComponent;
                this.self = self;
                this.providerId = providerId;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Id 0 is the only binding at this level, since initialize creates just that one
                // provider. Any other id throws AssertionError carrying the id.
                if (providerId == 0) {
                    return (T) dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                }
                throw new AssertionError(providerId);
            }
        }
    }

    /**
     * A new instance comes from each ViewModelComponentBuilder.build(). Its providers are plain
     * SwitchingProviders, not wrapped by DoubleCheck.provider as in AppComponentImpl, so every get() runs the
     * matching case again.
     */
    private static final class ViewModelComponentImpl extends ViewModelComponent {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private final ViewModelComponentImpl self = this;

        /**
         * Declared as a raw Provider, as is topicPickerViewModelProvider. The value from
         * AccountLoginFactory.create reaches callers through the unchecked (T) cast in get().
         */
        dagger.internal.Provider accountLoginViewModelProvider;

        dagger.internal.Provider<external.activitypub.ActivityPubInstanceSelectorViewModel> gdViewModelProvider;

        dagger.internal.Provider<CommentaryViewModel> commentaryViewModelProvider;

        dagger.internal.Provider<CreateFlipViewModel> createFlipViewModelProvider;

        dagger.internal.Provider<app.gallenex.GalleNexViewModel> inViewModelProvider;

        dagger.internal.Provider<CustomFeedViewModel> customFeedViewModelProvider;

        dagger.internal.Provider<CustomFeedTuningViewModel> customFeedTuningViewModelProvider;

        dagger.internal.Provider<BranchViewModel> branchViewModelProvider;

        dagger.internal.Provider<FlipsCommentaryViewModel> flipsCommentaryViewModelProvider;

        dagger.internal.Provider<LikesCommentaryViewModel> likesCommentaryViewModelProvider;

        dagger.internal.Provider<MagazineInfoViewModel> magazineInfoViewModelProvider;

        dagger.internal.Provider<MagazinePickerViewModel> magazinePickerViewModelProvider;

        dagger.internal.Provider<app.mentions.MentionsViewModel> mentionsViewModelProvider;

        dagger.internal.Provider<RecommendedFollowViewModel> recommendedFollowViewModelProvider;

        dagger.internal.Provider<flipboard.activities.BranchInviteDialog> branchInviteViewModelProvider;

        dagger.internal.Provider topicPickerViewModelProvider;

        ViewModelComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, androidx.lifecycle.SavedStateHandle savedStateHandle,
            dagger.hilt.android.ViewModelLifecycle viewModelLifecycle) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            initialize(savedStateHandle, viewModelLifecycle);
        }

        @SuppressWarnings("unchecked")
        private void initialize(final androidx.lifecycle.SavedStateHandle savedStateHandle, final dagger.hilt.android.ViewModelLifecycle viewModelLifecycle) {
            // Ids 0 to 15 follow the field order and must equal the case numbers in
            // SwitchingProvider.get(). For example, topicPickerViewModelProvider gets id 15, so
            // its get() runs TopicPickerFactory.create. Shifting one id would hand callers the
            // wrong view model behind a cast that does not check it.
            this.accountLoginViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 0);
            this.gdViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 1);
            this.commentaryViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 2);
            this.createFlipViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 3);
            this.inViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 4);
            this.customFeedViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 5);
            this.customFeedTuningViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 6);
            this.branchViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 7);
            this.flipsCommentaryViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 8);
            this.likesCommentaryViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 9);
            this.magazineInfoViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 10);
            this.magazinePickerViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 11);
            this.mentionsViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 12);
            this.recommendedFollowViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 13);
            this.branchInviteViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 14);
            this.topicPickerViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponent, self, 15);
        }

        @Override
        public Map<Class<?>, javax.inject.Provider<androidx.lifecycle.ViewModel>> getHiltViewModelMap() {
            // Builds a new map on every call, but its values are the provider fields set in
            // initialize, so repeated lookups of one class reach the same SwitchingProvider.
            // Guava's builder throws IllegalArgumentException on a duplicate key, so each
            // BindingKey.key must be distinct. The raw Map cast drops the type arguments so the
            // result can be handed to LazyClassKeyMap.of.
            return dagger.internal.LazyClassKeyMap.of((Map) com.google.common.collect.ImmutableMap.builderWithExpectedSize(16).put(flipboard.activities.AccountLoginViewModelBindingKey.key, accountLoginViewModelProvider).put(external.activitypub.GdViewModelBindingKey.key, gdViewModelProvider)
                    .put(CommentaryViewModelBindingKey.key, commentaryViewModelProvider).put(CreateFlipViewModelBindingKey.key, createFlipViewModelProvider).put(app.gallenex.InViewModelBindingKey.key, inViewModelProvider).put(CustomFeedViewModelBindingKey.key, customFeedViewModelProvider).put(CustomFeedTuningViewModelBindingKey.key, customFeedTuningViewModelProvider).put(BranchViewModelBindingKey.key, branchViewModelProvider).put(FlipsCommentaryViewModelBindingKey.key, flipsCommentaryViewModelProvider)
                    .put(LikesCommentaryViewModelBindingKey.key, likesCommentaryViewModelProvider).put(MagazineInfoViewModelBindingKey.key, magazineInfoViewModelProvider).put(MagazinePickerViewModelBindingKey.key, magazinePickerViewModelProvider).put(app.mentions.MentionsViewModelBindingKey.key, mentionsViewModelProvider).put(RecommendedFollowViewModelBindingKey.key, recommendedFollowViewModelProvider).put(BranchInviteViewModelBindingKey.key, branchInviteViewModelProvider).put(TopicPickerViewModelBindingKey.key, topicPickerViewModelProvider).build());
        }

        @Override
        public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
            // Returns an empty immutable map on every call, so none of the view models here is
            // produced through an assisted factory.
            return com.google.common.collect.ImmutableMap.of();
        }

        // Creates the view model for the given index on each call.
        private static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
            private final AppComponentImpl appComponent;

            private final ActivityRetainedComponentImpl activityRetainedComponent;

            private final ViewModelComponentImpl viewModelComponent;

            private final int providerId;

            SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent,
                ViewModelComponentImpl viewModelComponent, int providerId) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.viewModelComponent = viewModelComponent;
                this.providerId = providerId;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Dependencies come from app-level fields or helpers. Helpers built on flapApi()
                // build a new FlapApi on every use. For example, case 1 builds it twice,
                // through idService() and gdService(). Case 5 does the same through
                // customFeedRepository() and sourcesRepository().
                switch (providerId) {
                case 0:
                    // Cases 0, 7, 13, 14 and 15 all read branchSession, a DoubleCheck provider, so
                    // these view models share one BranchProvider with each other and with the
                    // activities injected from it.
                    return (T) flipboard.activities.AccountLoginFactory.create(appComponent.branchSession.get());

                case 1:
                    return (T) new external.activitypub.ActivityPubInstanceSelectorViewModel(appComponent.idService(), appComponent.gdService());

                case 2:
                    // commentaryRepository, mediaCache and sessionCache are cached app-level
                    // providers, so their get() calls return the same objects each time. The
                    // module provide() calls and StringProvider.communityGuidelinesUrl() run again
                    // for each CommentaryViewModel. Cases 8 and 9 read the same
                    // commentaryRepository.
                    return (T) new CommentaryViewModel(appComponent.commentaryRepository.get(), appComponent.mediaCache.get(), appComponent.sessionCache.get(), TriFunctionModule.provide(),
                            ValidSectionLinkModule.provide(), StringBooleanModule.provide(), LinkOpenerModule.provide(), BooleanProviderModule.provide(), FiveArgFunctionModule.provide(), ThreeStringModule.provide(),
                            UsageEventModule.provide(), StringProvider.communityGuidelinesUrl());

                case 3:
                    // This component caches no FlapApi, so the value passed here comes from a
                    // flapApi() call made for this view model alone.
                    return (T) new CreateFlipViewModel(appComponent.flapApi());

                case 4:
                    return (T) new app.gallenex.GalleNexViewModel(appComponent.contextStringProvider(), StringPairModule.provide());

                case 5:
                    // customFeedRepository(), here and in case 6, calls SubscriptionModule.provide
                    // on its own flapApi() result. The feed and tuning view models therefore do
                    // not receive one cached repository from this component.
                    return (T) new CustomFeedViewModel(appComponent.customFeedRepository(), appComponent.sourcesRepository(), CustomFeedModule.provide(), StringPairModule.provide(), appComponent.contextStringProvider());

                case 6:
                    return (T) new CustomFeedTuningViewModel(appComponent.customFeedRepository());

                case 7:
                    return (T) new BranchViewModel(appComponent.branchSession.get());

                case 8:
                    return (T) new FlipsCommentaryViewModel(appComponent.commentaryRepository.get());

                case 9:
                    return (T) new LikesCommentaryViewModel(appComponent.commentaryRepository.get());

                case 10:
                    // analyticsProvider (id 24, a MagazineRepository constructor) and
                    // notificationProvider (id 9, networkModule.provideMagazineRepository) share a
                    // type but are separate cached bindings, each built on its own flapApi() call.
                    return (T) new MagazineInfoViewModel(appComponent.analyticsProvider.get(), appComponent.notificationProvider.get(), ValidSectionLinkModule.provide());

                case 11:
                    // The user_settings preferences (id 16) are cached, but each
                    // MagazinePickerViewModel gets a new UserSharedPreferences wrapping them.
                    return (T) new MagazinePickerViewModel(MagazineListModule.provide(), MagazinesProvider.contributorMagazines(), new preferences.UserSharedPreferences(appComponent.sharedPreferences.get()));

                case 12:
                    // mentionsRepository is cached, so every MentionsViewModel shares one
                    // repository instance.
                    return (T) new app.mentions.MentionsViewModel(appComponent.mentionsRepository.get());

                case 13:
                    return (T) new RecommendedFollowViewModel(appComponent.branchSession.get());

                case 14:
                    // Both arguments are cached singletons. A new dialog object is built on each
                    // get(), always around the same BranchProvider and FlipboardManager.
                    return (T) new flipboard.activities.BranchInviteDialog(appComponent.branchSession.get(), appComponent.flipboardManager.get());

                case 15:
                    return (T) TopicPickerFactory.create(appComponent.branchSession.get());

                default:
                    // Any id outside 0 to 15 throws AssertionError carrying the id.
                    throw new AssertionError(providerId);
                }
            }
        }
    }

    /**
     * Fragment-level injector. It keeps its parents so that fragment view models come from the
     * activity component's factory, and it sets fields for three fragment types.
     */
    private static final class FragmentComponentImpl extends FragmentComponent {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private final ActivityComponentImpl activityComponent;

        private final FragmentComponentImpl self = this;

        FragmentComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent,
            ActivityComponentImpl activityComponent, Fragment fragment) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            this.activityComponent = activityComponent;
        }

        @Override
        public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Delegates to the activity component, which builds a new factory and a new
            // ViewModelComponentBuilder on each call.
            return activityComponent.getHiltInternalFactoryFactory();
        }

        @Override
        public void onItemChosen(flipboard.gui.MagazineInfoDialog fragment) {
        }

        @Override
        public void inject(app.settings.PushNotificationsFragment fragment) {
            // PushNotificationsFragment and MagazineSubscriptionFragment both get
            // notificationProvider (id 9) in their magazineRepository field, so they hold the same
            // cached MagazineRepository.
            injectOoFragment(fragment);
        }

        @Override
        public void inject(flipboard.mastodon.connect.MastodonConnectFragment fragment) {
            injectHdFragment(fragment);
        }

        @Override
        public void inject(app.settings.MagazineSubscriptionFragment fragment) {
            injectMagazineSubscriptionFragment(fragment);
        }

        @Override
        public void inject(external.activitypub.ActivityPubInstanceSelectorFragment fragment) {
        }

        private flipboard.mastodon.connect.MastodonConnectFragment injectHdFragment(flipboard.mastodon.connect.MastodonConnectFragment hdFragment) {
            // flipboardManager is cached, so this fragment receives the same FlipboardManager as
            // the application and ComposeBridgeActivity.
            hdFragment.flipboardManager = appComponent.flipboardManager.get();
            return hdFragment;
        }

        private app.settings.PushNotificationsFragment injectOoFragment(app.settings.PushNotificationsFragment ooFragment) {
            ooFragment.magazineRepository = appComponent.notificationProvider.get();
            return ooFragment;
        }

        private app.settings.MagazineSubscriptionFragment injectMagazineSubscriptionFragment(app.settings.MagazineSubscriptionFragment magazineSubscriptionFragment) {
            magazineSubscriptionFragment.magazineRepository = appComponent.notificationProvider.get();
            return magazineSubscriptionFragment;
        }
    }

    /**
     * Activity-level injector. Injected values come from app-level fields, and fragmentComponentBuilder() and getHiltInternalFactoryFactory() create
     * child builders on every call.
     */
    private static final class ActivityComponentImpl extends ActivityComponent {
        private final AppComponentImpl appComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private final ActivityComponentImpl self = this;

        ActivityComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, Activity activity) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        @Override
        public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Each call builds the key map again and pairs it with a new
            // ViewModelComponentBuilder. Hilt's factory uses the key map to decide whether a class
            // is one of these 16 view models. It uses the builder to make a ViewModelComponentImpl
            // whose getHiltViewModelMap() supplies that view model's provider.
            return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModelKeys(), new ViewModelComponentBuilder(appComponent, activityRetainedComponent));
        }

        @Override
        public void inject(DetailActivity activity) {
            injectDetailActivity(activity);
        }

        @Override
        public void inject(BranchLaunchActivity activity) {
            injectBranchLaunchActivity(activity);
        }

        @Override
        public void inject(TopicPickerActivity activity) {
        }

        @Override
        public void inject(FirstLaunchCoverActivity activity) {
            injectFirstLaunchCoverActivity(activity);
        }

        @Override
        public void inject(ReportIssueActivity activity) {
            injectReportIssueActivity(activity);
        }

        @Override
        public void inject(SectionActivity activity) {
        }

        @Override
        public void inject(FlipboardLocalTvActivity activity) {
        }

        @Override
        public void injectBase(FlipboardActivity activity) {
        }

        @Override
        public void inject(AccountLoginActivity activity) {
        }

        @Override
        public void inject(RecommendedFollowActivity activity) {
        }

        @Override
        public void inject(ComposeBridgeActivity activity) {
            injectComposeBridgeActivity(activity);
        }

        @Override
        public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragmentComponentBuilder() {
            // Passes self, so fragment components made here delegate
            // getHiltInternalFactoryFactory() back to this activity component.
            return new FragmentComponentBuilder(appComponent, activityRetainedComponent, self);
        }

        /**
         * Keyed by each view model's ViewModelKey.key, not the BindingKey.key used in
         * ViewModelComponentImpl.getHiltViewModelMap(). Both maps must list the same 16 view models. The values come
         * from each KeyModule.provide() and are read again on every call.
         */
        public Map<Class<?>, Boolean> viewModelKeys() {
            return dagger.internal.LazyClassKeyMap.of((Map) com.google.common.collect.ImmutableMap.builderWithExpectedSize(16)
                    .put(flipboard.activities.AccountLoginViewModelKey.key, flipboard.activities.AccountLoginViewModelKeyModule.provide()).put(external.activitypub.GdViewModelKey.key, external.activitypub.GdViewModelKeyModule.provide())
                    .put(CommentaryViewModelKey.key, CommentaryViewModelKeyModule.provide()).put(CreateFlipViewModelKey.key, CreateFlipViewModelKeyModule.provide()).put(app.gallenex.InViewModelKey.key, app.gallenex.InViewModelKeyModule.provide()).put(customfeed.CustomFeedViewModelKey.key, CustomFeedViewModelKeyModule.provide())
                    .put(CustomFeedTuningViewModelKey.key, customfeed.CustomFeedTuningViewModelKeyModule.provide()).put(BranchViewModelKey.key, BranchViewModelKeyModule.provide()).put(FlipsCommentaryViewModelKey.key, commentary.FlipsCommentaryViewModelKeyModule.provide()).put(LikesCommentaryViewModelKey.key, LikesCommentaryViewModelKeyModule.provide())
                    .put(flipboard.gui.MagazineInfoViewModelKey.key, MagazineInfoViewModelKeyModule.provide()).put(MagazinePickerViewModelKey.key, MagazinePickerViewModelKeyModule.provide()).put(MentionsViewModelKey.key, app.mentions.MentionsViewModelKeyModule.provide()).put(RecommendedFollowViewModelKey.key, RecommendedFollowViewModelKeyModule.provide())
                    .put(BranchInviteViewModelKey.key, BranchInviteViewModelKeyModule.provide()).put(TopicPickerViewModelKey.key, TopicPickerViewModelKeyModule.provide()).build());
        }

        private BranchLaunchActivity injectBranchLaunchActivity(
            BranchLaunchActivity branchLaunchActivity) {
            // branchSession (id 3) is itself built from branchConfig (id 4), so the provider and
            // the helper set here share that one cached BranchHelper.
            com.flipboard.branch.BranchInjector.injectBranchProvider(branchLaunchActivity, appComponent.branchSession.get());
            com.flipboard.branch.BranchInjector.injectBranchHelper(branchLaunchActivity, appComponent.branchConfig.get());
            return branchLaunchActivity;
        }

        private ComposeBridgeActivity injectComposeBridgeActivity(
            ComposeBridgeActivity composeBridgeActivity) {
            com.flipboard.composeBridge.ComposeBridgeInjector.injectFlipboardManager(composeBridgeActivity,
                    appComponent.flipboardManager.get());
            return composeBridgeActivity;
        }

        private DetailActivity injectDetailActivity(DetailActivity detailActivity) {
            // timelineCache is the cached AdsRepository from TimelineCacheModule (id 21), and this
            // injection is its only reader in this component.
            flipboard.activities.DetailFieldInjector.injectField(detailActivity, appComponent.timelineCache.get());
            return detailActivity;
        }

        private FirstLaunchCoverActivity injectFirstLaunchCoverActivity(
            FirstLaunchCoverActivity firstLaunchCoverActivity) {
            // Reads the same cached branchSession as BranchLaunchActivity and the branch-based
            // view models.
            FirstLaunchFieldInjector.injectField(firstLaunchCoverActivity, appComponent.branchSession.get());
            return firstLaunchCoverActivity;
        }

        private ReportIssueActivity injectReportIssueActivity(
            ReportIssueActivity reportIssueActivity) {
            // ioHelper2 (id 1) is the cached RequestLogger that flipboardManager (id 0) and the
            // interceptor at id 12 are also built with.
            flipboard.jira.ReportIssueInjector.injectRequestLogger(reportIssueActivity, appComponent.ioHelper2.get());
            return reportIssueActivity;
        }
    }

    /**
     * Holds one field per app-level binding. Each field is a SwitchingProvider wrapped by
     * DoubleCheck.provider, and the id given to each wrapper selects its case in SwitchingProvider.get().
     */
    private static final class AppComponentImpl extends SectionComponent {
        /**
         * Alias of this, handed to every SwitchingProvider. Each provider reads sibling fields
         * through it when get() runs, not at construction.
         */
        private final AppComponentImpl appComponent = this;

        private final dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule;

        private final StorageModule storageModule;

        private final NetworkModule networkModule;

        /**
         * Holds the BranchSdkFactory under the name activityModule. Only case 3 reads it, passing
         * it to BranchModule.provide.
         */
        private final BranchSdkFactory activityModule;

        /**
         * Holds the FlapClientFactory under the name feedModule. flapApi() and flapInterceptor()
         * call it on every use.
         */
        private final app.flap.FlapClientFactory feedModule;

        dagger.internal.Provider<com.flipboard.branch.BranchHelper> branchConfig;

        dagger.internal.Provider<flipboard.io.RequestLogger> ioHelper2;

        /**
         * Read by flipboardManager (id 0) and cacheProvider (id 10), so the service and the shared
         * OkHttpClient get one interceptor list.
         */
        dagger.internal.Provider<List<okhttp3.Interceptor>> interceptors;

        dagger.internal.Provider<SharedPreferences> branchPreferences;

        dagger.internal.Provider<com.flipboard.branch.BranchProvider> branchSession;

        dagger.internal.Provider<commentary.ActivityRepository> sessionCache;

        dagger.internal.Provider<app.ads.AdsRepository> timelineCache;

        dagger.internal.Provider<magazines.MagazineRepository> notificationProvider;

        dagger.internal.Provider<CommentaryRepository> commentaryRepository;

        dagger.internal.Provider<magazines.MagazineRepository> analyticsProvider;

        dagger.internal.Provider<SharedPreferences> legacyPreferences;

        dagger.internal.Provider<app.identity.UserRepository> mediaCache;

        dagger.internal.Provider<FlipboardManager> flipboardManager;

        dagger.internal.Provider<com.flipboard.share.ShareRepository> shareProvider;

        /**
         * Despite its name, holds a cached OkHttpClient from FlapNetworkModule.httpClient. Every
         * flapApi() call passes this same client.
         */
        dagger.internal.Provider<okhttp3.OkHttpClient> cacheProvider;

        dagger.internal.Provider<FlapConfigProvider> requestFactory;

        /**
         * Holds an Interceptor from InterceptorModule (id 12), not a client. flapApi() passes it
         * as its third argument.
         */
        dagger.internal.Provider<okhttp3.Interceptor> httpClient;

        dagger.internal.Provider<appconfig.AppConfig> adsConfig;

        dagger.internal.Provider<SharedPreferences> sharedPreferences;

        dagger.internal.Provider<DisplayConfigProvider> adLoader;

        dagger.internal.Provider<FlapNetworkModule.DisplayConfig> adFactory;

        dagger.internal.Provider<LocaleProvider> adTracker;

        dagger.internal.Provider<FlapNetworkModule.LocaleConfig> adManager;

        dagger.internal.Provider<app.identity.IdentityProvider> networkConfig;

        /**
         * Holds the String from FlapNetworkModule.userAgent (id 20). Only adInterceptor() reads
         * it.
         */
        dagger.internal.Provider<String> pageRepository;

        dagger.internal.Provider<app.mentions.MentionsRepository> mentionsRepository;

        dagger.internal.Provider<subscription.SubscribeStatusSource> subscribeStatusSource;

        AppComponentImpl(dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule, app.flap.FlapClientFactory feedModule,
            BranchSdkFactory activityModule, NetworkModule networkModule,
            StorageModule storageModule) {
            this.applicationModule = applicationModule;
            this.activityModule = activityModule;
            this.storageModule = storageModule;
            this.networkModule = networkModule;
            this.feedModule = feedModule;
            // Both initialize steps must finish before any get(). SwitchingProvider reads sibling
            // fields only when get() runs, and a field still null at that point would throw
            // NullPointerException. The constructor calls nothing else, so no binding is built
            // during construction.
            initialize(applicationModule, feedModule, activityModule, networkModule,
                    storageModule);
            initialize2(applicationModule, feedModule, activityModule, networkModule,
                    storageModule);
        }

        @SuppressWarnings("unchecked")
        private void initialize(dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule,
            app.flap.FlapClientFactory feedModule, BranchSdkFactory activityModule,
            NetworkModule networkModule, StorageModule storageModule) {
            // The assignment order differs from the id order and does no harm, because each
            // DoubleCheck wrapper builds its value only on its first get(). Each field needs its
            // own id, since two fields with one id would keep two separately cached copies of one
            // binding.
            this.ioHelper2 = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 1));
            this.interceptors = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 2));
            this.branchConfig = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 4));
            this.branchPreferences = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 5));
            this.branchSession = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 3));
            this.legacyPreferences = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 7));
            this.mediaCache = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 6));
            this.flipboardManager = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 0));
            this.shareProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 8));
            this.notificationProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 9));
            this.cacheProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 10));
            this.requestFactory = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 11));
            this.httpClient = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 12));
            this.adsConfig = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 13));
            this.sharedPreferences = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 16));
            this.adFactory = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 15));
            this.adLoader = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 14));
            this.adManager = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 18));
            this.adTracker = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 17));
            this.networkConfig = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 19));
            this.pageRepository = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 20));
            this.timelineCache = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 21));
            this.sessionCache = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 23));
            this.commentaryRepository = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 22));
            this.analyticsProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 24));
        }

        @SuppressWarnings("unchecked")
        private void initialize2(final dagger.hilt.android.internal.modules.ApplicationContextModule applicationModule, final app.flap.FlapClientFactory feedModule,
            final BranchSdkFactory activityModule, final NetworkModule networkModule, final StorageModule storageModule) {
            // mentionsRepository and subscribeStatusSource are the fields set in initialize2. Their
            // cases 25 and 26 call flapApi(), which reads fields set in initialize.
            this.mentionsRepository = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 25));
            this.subscribeStatusSource = dagger.internal.DoubleCheck.provider(new SwitchingProvider<>(appComponent, 26));
        }

        private FlipboardApplication injectFlipboardApplication(
            FlipboardApplication flipboardApplication) {
            // Gives the application the cached FlipboardManager, the same object later injected
            // into activities and fragments. The error handler is a new result from
            // ErrorHandlerModule.provide().
            ApplicationSetter.setService(flipboardApplication, flipboardManager.get());
            ApplicationSetter.setErrorHandler(flipboardApplication, ErrorHandlerModule.provide());
            return flipboardApplication;
        }

        @Override
        public void inject(FlipboardApplication application) {
            injectFlipboardApplication(application);
        }

        @Override
        public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
            // A new builder per call. Each retained component built from it caches its own
            // ActivityRetainedLifecycle but shares this component's singletons.
            return new ActivityRetainedComponentBuilder(appComponent);
        }

        @Override
        public com.flipboard.customFeed.WebdomainRepository getRepository() {
            // Not cached here: each call returns whatever CustomFeedModule.provide() gives.
            // getShareService(), by contrast, reads the id 8 singleton.
            return CustomFeedModule.provide();
        }

        @Override
        public com.flipboard.share.ShareRepository getShareService() {
            return shareProvider.get();
        }

        /**
         * Not held in a field. Every call has feedModule create the API again, with new arguments
         * from flapInterceptor(), adInterceptor() and factories(). Cases 8, 9, 22 to 26, the
         * helpers below and view model case 3 all come through here.
         */
        @Override
        public app.flap.FlapApi flapApi() {
            return feedModule.createApi(cacheProvider.get(), requestFactory.get(),
                    httpClient.get(), flapInterceptor(), adInterceptor(),
                    factories());
        }

        @Override
        public Set<Boolean> getDisableFragmentGetContextFix() {
            return com.google.common.collect.ImmutableSet.of();
        }

        @Override
        public subscription.SubscribeStatusSource source() {
            // Returns the id 26 singleton, built once as a SubscribeStatusRepository around its
            // own flapApi() call.
            return subscribeStatusSource.get();
        }

        // Creates the singleton binding for the given index; wrapped once per field.
        private static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
            private final AppComponentImpl appComponent;

            private final int providerId;

            SwitchingProvider(AppComponentImpl appComponent, int providerId) {
                this.appComponent = appComponent;
                this.providerId = providerId;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                switch (providerId) {
                case 0:
                    // The first get() walks a chain. It reads ioHelper2 (1), interceptors (2),
                    // branchSession (3, which pulls branchConfig 4 and branchPreferences 5) and
                    // mediaCache (6, which pulls legacyPreferences 7), and DoubleCheck then keeps
                    // the result for the flipboardManager field.
                    return (T) ServiceModule.provide(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule), appComponent.ioHelper2.get(), appComponent.interceptors.get(), appComponent.branchSession.get(), appComponent.mediaCache.get());

                case 1:
                    return (T) IoModule.provide();

                case 2:
                    return (T) FlapNetworkModule.networkInterceptors();

                case 3:
                    // Reads branchConfig and branchPreferences, so the first branchSession.get()
                    // also builds those two singletons.
                    return (T) BranchModule.provide(appComponent.activityModule, appComponent.branchConfig.get(), appComponent.branchPreferences.get());

                case 4:
                    // Takes no inputs, so branchConfig can be built first whenever branchSession
                    // or BranchLaunchActivity injection needs it.
                    return (T) BranchSessionModule.provide();

                case 5:
                    // Cases 5, 7 and 16 open three preference files. flipboard_settings backs
                    // branchPreferences, which feeds branchSession and requestFactory.
                    // flipboard_settings_no_backup backs legacyPreferences for mediaCache, and
                    // user_settings backs sharedPreferences for the magazine picker view model.
                    return (T) ud.PreferenceUtils.INSTANCE.getPrefs(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule), ud.PreferenceUtils.PrefFile.flipboard_settings);

                case 6:
                    return (T) app.identity.UserRepositoryModule.INSTANCE.createUserRepository(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule), appComponent.legacyPreferences.get(), VoidCallbackModule.provide());

                case 7:
                    return (T) ud.PreferenceUtils.INSTANCE.getPrefs(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule), ud.PreferenceUtils.PrefFile.flipboard_settings_no_backup);

                case 8:
                    // Cases 8 and 9 each make their own flapApi() call when first read, so
                    // shareProvider and notificationProvider are not built on one shared FlapApi
                    // from this component.
                    return (T) appComponent.storageModule.provideShareRepository(appComponent.flapApi());

                case 9:
                    return (T) appComponent.networkModule.provideMagazineRepository(appComponent.flapApi());

                case 10:
                    // Takes the cached interceptors list (id 2), the same list that
                    // flipboardManager receives.
                    return (T) FlapNetworkModule.httpClient(appComponent.interceptors.get());

                case 11:
                    // Reads branchPreferences, the same flipboard_settings preferences that
                    // branchSession uses.
                    return (T) FlapNetworkModule.flapConfig(appComponent.branchPreferences.get());

                case 12:
                    return (T) InterceptorModule.provide(appComponent.ioHelper2.get());

                case 13:
                    // adsConfig takes no inputs, and flapInterceptor() is its only reader.
                    return (T) ScheduleModule.provide();

                case 14:
                    // adLoader is adFactory's display config under its interface.
                    return (T) appComponent.adFactory.get();

                case 15:
                    return (T) new FlapNetworkModule.DisplayConfig();

                case 16:
                    return (T) ud.PreferenceUtils.INSTANCE.getPrefs(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule), ud.PreferenceUtils.PrefFile.user_settings);

                case 17:
                    // adTracker is adManager's locale config under its interface.
                    return (T) appComponent.adManager.get();

                case 18:
                    return (T) new FlapNetworkModule.LocaleConfig();

                case 19:
                    // networkConfig depends on mediaCache (id 6). On a fresh component, building
                    // either interceptor therefore first builds the user repository and
                    // legacyPreferences.
                    return (T) app.identity.UserRepositoryModule.INSTANCE.provideIdentity(appComponent.mediaCache.get());

                case 20:
                    return (T) FlapNetworkModule.userAgent(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.applicationModule));

                case 21:
                    return (T) app.ads.TimelineCacheModule.provide();

                case 22:
                    // commentaryRepository needs sessionCache (id 23), which in turn needs
                    // flipboardManager (id 0). The first CommentaryViewModel can therefore set off
                    // the whole flipboardManager chain as well.
                    return (T) commentary.CommentFactory.INSTANCE.createActivityStore(appComponent.flapApi(), appComponent.sessionCache.get(), StringListModule.provide(), UsageEventModule.provide(), ErrorHandlerModule.crashLogger());

                case 23:
                    return (T) commentary.CommentFactory.INSTANCE.createActivityRepository(appComponent.flapApi(), appComponent.flipboardManager.get());

                case 24:
                    // Cases 24 and 26 call a constructor directly instead of a provide method.
                    return (T) new magazines.MagazineRepository(appComponent.flapApi());

                case 25:
                    return (T) app.mentions.MentionsRepositoryFactory.provide(appComponent.flapApi());

                case 26:
                    return (T) new subscription.SubscribeStatusRepository(appComponent.flapApi());

                default:
                    // Any id outside 0 to 26 throws AssertionError carrying the id.
                    throw new AssertionError(providerId);
                }
            }
        }

        /**
         * This helper, like idService(), gdService() and sourcesRepository(), runs flapApi() and
         * its wrapping call again each time it is called. Nothing here caches the result.
         */
        customfeed.BoardRepository customFeedRepository() {
            return SubscriptionModule.provide(flapApi());
        }

        mastodon.MastodonRepository idService() {
            return new mastodon.MastodonRepository(flapApi());
        }

        /**
         * Reads the application through ApplicationContextModule_ProvideContextFactory.provideContext on every call; view model cases 4 and 5 each
         * get their own result.
         */
        kotlin.jvm.functions.Function0<String> contextStringProvider() {
            return ContextStringModule.provide(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(applicationModule));
        }

        /**
         * Both interceptors read networkConfig. Only this one takes feedModule, adsConfig, adLoader,
         * adTracker and requestFactory, and only adInterceptor takes pageRepository.
         */
        okhttp3.Interceptor flapInterceptor() {
            // Inputs resolve as adsConfig (id 13), adLoader (id 14, which returns adFactory's id
            // 15 object), adTracker (id 17, which returns adManager's id 18 object),
            // requestFactory (id 11) and networkConfig (id 19). All of these are cached, but the
            // interceptor itself is made again on each call.
            return feedModule.createCommonParamsInterceptor(adsConfig.get(), adLoader.get(), adTracker.get(), requestFactory.get(), networkConfig.get());
        }

        okhttp3.Interceptor adInterceptor() {
            // Made again on each flapApi() call, though the networkConfig and pageRepository
            // behind it are cached.
            return FlapNetworkModule.sharedDataInterceptor(networkConfig.get(), pageRepository.get());
        }

        Set<retrofit2.Converter.Factory> factories() {
            // A one-element immutable set holding the converter factory, built again on each
            // flapApi() call.
            return com.google.common.collect.ImmutableSet.of(FlapNetworkModule.converterFactory());
        }

        external.activitypub.PixelfedRepository gdService() {
            return ModelModule.provide(flapApi());
        }

        SourcesRepository sourcesRepository() {
            return UsageModule.provide(flapApi());
        }
    }
}
