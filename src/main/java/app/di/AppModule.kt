/*
 * Builds the app's shared objects and a set of function values that let other modules reach the
 * current user, its accounts, sections and login flows. Most function providers return lambdas
 * that only forward to private helpers further down. Those helpers read FlipboardManager.instance
 * and its user each time they run rather than when the lambda is provided, so a lambda obtained
 * early still sees later logins and data changes. Repository providers wrap a FlapApi given by the
 * caller, while provideAccountService builds the manager itself from the logger, interceptors,
 * branch provider and user repository.
 */
package app.di

import external.activitypub.PixelfedRepository
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import androidutil.ContextUtils
import appconfig.AppConfig
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import ads2.BranchHandler
import ads2.logNonFatal
import configprovider.AppConfigProvider
import customfeed.BoardRepository
import customfeed.SourcesRepository
import config.AppInfo
import config.AppInfoImpl
import config.ServerSettings
import config.ServerSettingsImpl
import errors.ErrorSink
import app.flap.FlapApi
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicItemType2
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.io.RequestLogger
import flipboard.model.ConfigService
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountHelper
import flipboard.service.AccountManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.WebActions
import app.identity.UserRepository
import login.LoginResult
import magazine.MagazineConverter
import okhttp3.Interceptor
import repository.FlapRepository
import com.flipboard.flip.ServiceNameResolver
import ads.reporting.UsageEventFactory

/**
 * Dependency injection module providing the app's shared dependencies.
 */
object AppModule {
    /**
     * Exposed as a static field so Java code can reach the object as AppModule.instance; it is the
     * same object as AppModule itself.
     */
    @JvmField val instance = this

    /**
     * Provide app information including version details.
     */
    fun provideAppInfo(): AppInfo {
        // Build.VERSION.RELEASE, SDK_INT, MANUFACTURER and MODEL describe the running device;
        // every other argument is a fixed literal, so each call passes the same values.
        return AppInfoImpl(
            "flipboard",
            "4.3.40",
            5506,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL,
            false,
            false,
            false
        )
    }

    /**
     * Provide server settings for API endpoints.
     */
    fun provideServerSettings(
        settingsSharedPrefs: SharedPreferences
    ): ServerSettings {
        // The settings preferences are handed to ServerSettingsImpl together with a fixed base
        // address string.
        return ServerSettingsImpl(settingsSharedPrefs, "https://api.example")
    }

    /**
     * Provide error reporting that logs errors as non-fatal.
     */
    fun provideErrorReporter(): ErrorSink {
        return object : ErrorSink {
            override fun reportError(throwable: Throwable, extraInfo: String?) {
                // Every reported error goes to logNonFatal with its extra info, which may be null;
                // nothing is rethrown to the caller.
                logNonFatal(throwable, extraInfo)
            }
        }
    }

    /**
     * Provide the flap repository.
     */
    fun provideFlapRepository(
        flapService: FlapApi
    ): FlapRepository {
        return FlapRepository(flapService)
    }

    /**
     * Provide service name resolution using ConfigService.
     */
    fun provideServiceNameProvider(): ServiceNameResolver {
        return object : ServiceNameResolver {
            override fun toServiceName(serviceId: String): String? {
                // The lookup runs on each call; if no config service matches the id, the ?. chain
                // yields null instead of a display name.
                val configService = FlipboardManager.instance.getConfigService(serviceId)
                return configService?.displayName()
            }
        }
    }

    /**
     * Provides the user's magazines.
     */
    fun provideMagazineList(): () -> List<Magazine> {
        // Loading is deferred until the lambda is invoked, so each invocation reads the user's
        // current magazines.
        return {
            loadMagazines()
        }
    }

    /**
     * Provides the email of the flipboard account.
     */
    fun provideAccountEmail(): () -> String? {
        return {
            getAccountEmail()
        }
    }

    /**
     * Provides the email confirmation status of the flipboard account.
     */
    fun provideEmailConfirmed(): () -> Boolean {
        return {
            isEmailConfirmed()
        }
    }

    /**
     * Provides the magazines the user contributes to.
     */
    fun provideContributorMagazines(): () -> List<Magazine> {
        return {
            loadContributorMagazines()
        }
    }

    /**
     * Provides a function to report social activity for an item.
     */
    fun provideSocialActivityReporter(): (String, String) -> Unit {
        // Both arguments are ids; see reportSocialActivity for what happens when either one does
        // not resolve.
        return { sectionId, itemId ->
            reportSocialActivity(sectionId, itemId)
        }
    }

    /**
     * Provides a function to open validated section links.
     */
    fun provideSectionLinkOpener(): (Context, ValidSectionLink, String) -> Unit {
        return { context, link, navFrom ->
            openSectionLink(context, link, navFrom)
        }
    }

    /**
     * Provides a function to launch service login flows.
     */
    fun provideLoginLauncher(): (Context, String, String, (Boolean) -> Unit) -> Unit {
        // onResult is only reached when a login flow actually starts; see loginWithService for the
        // cases where it is not.
        return { context, serviceId, navFrom, onResult ->
            loginWithService(context, serviceId, navFrom, onResult)
        }
    }

    /**
     * Provides a function to sync user data.
     */
    fun provideSyncUser(): () -> Unit {
        return {
            syncUser()
        }
    }

    /**
     * Provides a function that shows the email confirmation dialog.
     */
    fun provideFeedbackSender(): (Context, String?, String?, String, String) -> Unit {
        // subject and mimeType may be null and pass through unchanged to the dialog helper, which
        // also receives the account email looked up at call time.
        return { context, subject, mimeType, reason, navFrom ->
            sendFeedback(context, subject, mimeType, reason, navFrom)
        }
    }

    /**
     * Provides a function that checks whether a service is logged in.
     */
    fun provideServiceLoginChecker(): (String) -> Boolean {
        return { service ->
            isServiceLoggedIn(service)
        }
    }

    /**
     * Provides a function that builds a usage event for an item in a section.
     */
    fun provideUsageEventBuilder(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent? {
        // The lambda returns null when the item cannot be found in the section.
        return { category, action, sectionId, itemId ->
            buildUsageEvent(category, action, sectionId, itemId)
        }
    }

    /**
     * Provides the community guidelines URL.
     */
    fun provideCommunityGuidelinesUrl(): () -> String {
        return {
            getCommunityGuidelinesUrl()
        }
    }

    /**
     * Provides a function that looks up the profile image URL of the account for a service; the
     * magazine and custom feed screens show it as the current user's avatar.
     */
    fun provideServiceUserId(): (String) -> String? {
        return { serviceId ->
            getServiceUserId(serviceId)
        }
    }

    /**
     * Provides the profile name.
     */
    fun provideProfileName(context: Context): () -> String {
        // The context is captured by the lambda and used for the fallback string on every call, so
        // it stays referenced as long as the lambda does.
        return {
            getProfileName(context)
        }
    }

    /**
     * Provides the ids of the authors the user muted.
     */
    fun provideMutedAuthorIds(): () -> List<String> {
        return {
            getMutedAuthorIds()
        }
    }

    /**
     * Provides a function to log usage events.
     */
    fun provideUsageLogger(): (String?, String?, String?) -> Unit {
        return { category, label, value ->
            logUsageEvent(category, label, value)
        }
    }

    /**
     * Handle social activity reporting.
     */
    private fun reportSocialActivity(sectionId: String, itemId: String) {
        // Nothing is fetched unless the section exists, the item exists in it, and the item has a
        // social activity id.
        val flipboardManager = FlipboardManager.instance
        val section = flipboardManager.user.findSection(sectionId)
        val item = section?.findItemById(itemId)

        item?.socialActivityId?.let { socialActivityId ->
            val commentaryFetcher = flipboardManager.commentaryFetcher
            // The fetcher takes a map from activity id to item; here it holds exactly one entry,
            // for example id "a1" mapped to the found item.
            val feedItemsMap = mapOf(socialActivityId to item)
            commentaryFetcher.fetchCommentary(feedItemsMap)
        }
    }
    
    /**
     * Open a validated section link.
     */
    private fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        // SectionLauncher builds the launch from the link, then starts the activity from the given
        // context tagged with navFrom.
        SectionLauncher.fromLink(link).startActivity(context, navFrom)
    }
    
    /**
     * mapNotNull drops any magazine the converter turns into null, so three user magazines with
     * one unconvertible give a list of two.
     */
    private fun loadMagazines(): List<Magazine> = FlipboardManager.instance.user.getMagazines().mapNotNull {
            MagazineConverter.toDataMagazine(it)
        }
    
    private fun getAccountEmail(): String? = FlipboardManager.instance.user.getAccountByService("flipboard")?.userService?.email
    /**
     * Comparing with == true turns a missing account, missing service or null flag into false.
     */
    private fun isEmailConfirmed(): Boolean = FlipboardManager.instance.user.getAccountByService("flipboard")?.userService?.confirmedEmail == true
    private fun loadContributorMagazines(): List<Magazine> = FlipboardManager.instance.user.getContributorMagazines().mapNotNull {
            MagazineConverter.toDataMagazine(it)
        }
    
    /**
     * Handle login flow for different services.
     */
    private fun loginWithService(context: Context, service: String, navFrom: String, onResult: (Boolean) -> Unit) {
        // The context is unwrapped before the type check; only a FlipboardActivity starts a login,
        // and for any other context nothing runs and onResult is never called.
        val unwrappedContext = ContextUtils.unwrapContext(context)
        when {
            unwrappedContext is FlipboardActivity -> {
                // The literal service id opens the in-app account login screen; every other id
                // goes through the web connect flow using that service's config.
                if (service == "flipboard") {
                    AccountLoginActivity.startForResult(
                        unwrappedContext, navFrom, TopicItemType2(null,)
                    ) { loginResult ->
                        onLoginResult(onResult, loginResult)
                    }
                } else {
                    val configService = FlipboardManager.instance.getOrCreateConfigService(service)
                    WebActions.connectService(unwrappedContext, configService, object : WebActions.ConnectListener {
                        override fun onConnected(succeed: Boolean, cService: ConfigService) {
                            // Only the success flag is passed on; the ConfigService handed back to
                            // the listener is ignored.
                            onResult(succeed)
                        }
                    })
                }
            }
        }
    }

    private fun onLoginResult(onResult: (Boolean) -> Unit, loginResult: LoginResult) {
        // Reduces the login result to the boolean that the launcher's callback expects.
        val success = loginResult.isSuccess
        onResult(success)
    }
    
    /**
     * Sync user data from server.
     */
    private fun syncUser() {
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.user
        // syncUser returns without any result it can see; outcomes reach only the logger, so
        // callers get no success or error signal.
        user.refreshUserInfo(object : AccountManager.Callback<Any?> {
            override fun onError(msg: String?) {
                val logger = Logger.getInstance()
                logger.error("Error syncing user: $msg")
            }

            override fun onSuccess(result: Any?) {
                val logger = Logger.getInstance()
                logger.info("User synced: $result")
            }
        })
    }
    
    /**
     * Show the email confirmation dialog for the flipboard account's email.
     */
    private fun sendFeedback(context: Context, subject: String?, mimeType: String?, reason: String, navFrom: String) {
        val unwrappedContext = ContextUtils.unwrapContext(context)
        // Nothing is shown if the unwrapped context is not a FlipboardActivity or the account has
        // no email.
        if (unwrappedContext is FlipboardActivity) {
            val account = FlipboardManager.instance.user.getAccountByService("flipboard")
            account?.userService?.email?.let { email ->
                SocialAccountHelper.showConfirmEmailDialog(
                    unwrappedContext, subject, mimeType, email, reason, navFrom
                )
            }
        }
    }
    
    private fun getServiceUserId(serviceId: String): String? {
        // Yields null when no account exists for the given service id.
        return FlipboardManager.instance.user.getAccountByService(serviceId)?.getProfileImageUrl()
    }
    
    /**
     * Get profile name.
     */
    private fun getProfileName(context: Context): String {
        // Falls back to the localized your_profile string when there is no account or its name is
        // null.
        return FlipboardManager.instance.user.getAccountByService("flipboard")?.name
            ?: context.getString(R.string.your_profile)
    }
    
    /**
     * Get the muted author ids.
     */
    private fun getMutedAuthorIds(): List<String> {
        return FlipboardManager.instance.user.mutedAuthorIds
    }
    
    /**
     * Log usage event.
     */
    private fun logUsageEvent(category: String?, label: String?, value: String?) {
        WebActions.trackUsage(category, label, value)
    }
    
    /**
     * Check if service is logged in.
     */
    private fun isServiceLoggedIn(service: String): Boolean {
        return FlipboardManager.instance.user.hasAccountForService(service)
    }
    
    /**
     * Build usage event.
     */
    private fun buildUsageEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        sectionId: String,
        itemId: String
    ): UsageEvent? {
        // The item is looked up by id inside that section; if it is missing no event is built,
        // otherwise the item's own service is passed as the event's service.
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        val item = section.findItemById(itemId)
        return item?.let {
            UsageEventFactory.create(category, action, section, it, it.service)
        }
    }
    
    /**
     * Get community guidelines URL.
     */
    private fun getCommunityGuidelinesUrl(): String {
        // The config is fetched on every call rather than cached here.
        return ConfigLoader.getConfig().getCommunityGuidelinesURLString()
    }

    /**
     * Provide the sources repository.
     */
    fun provideCacheStore(flapService: FlapApi): SourcesRepository {
        return SourcesRepository(flapService)
    }

    /**
     * Provide the board repository.
     */
    fun provideProfileService(flapService: FlapApi): BoardRepository {
        return BoardRepository(flapService)
    }

    /**
     * Like the two providers above, this wraps the given FlapApi in a new repository on each call.
     */
    fun provideFeedService(flapService: FlapApi): PixelfedRepository {
        return PixelfedRepository(flapService)
    }

    /**
     * Each call builds a new RequestLogger, so callers that want the interceptor and the manager
     * to share one must reuse the same instance.
     */
    fun provideRequestLogger(): RequestLogger = RequestLogger()

    fun provideLoggingInterceptor(requestLogger: RequestLogger): Interceptor = requestLogger.getInterceptor()

    /**
     * Handler() binds to the Looper of the calling thread and throws if that thread has none, and
     * Thread.currentThread() records that same thread, so this must be called on the thread meant
     * to own the manager.
     */
    fun provideAccountService(
        appContext: Context,
        requestLogger: RequestLogger,
        networkInterceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: UserRepository
    ): FlipboardManager =
        FlipboardManager(
            appContext,
            Handler(),
            Thread.currentThread(),
            requestLogger,
            networkInterceptors,
            branchProvider,
            userRepository
        )

    /**
     * Returns the AppConfigProvider object itself, so every call gives the same instance;
     * BranchHandler below is returned the same way.
     */
    fun provideAppConfig(): AppConfig = AppConfigProvider

    /**
     * A new WebdomainRepository is created on each call, unlike the object-returning providers
     * around it.
     */
    fun provideCustomFeeds(): WebdomainRepository = WebdomainRepository()

    fun provideBranchConfig(): BranchHelper = BranchHandler
}
