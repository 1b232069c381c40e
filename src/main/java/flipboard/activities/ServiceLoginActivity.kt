package flipboard.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.IconButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.lazyContextDimen
import flipboard.gui.lazyContextString
import flipboard.gui.section.SectionLauncher
import flipboard.io.ApiCookieJar as FlipboardCookieJar
import flipboard.json.JsonUtils
import flipboard.model.ConfigService
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.LoginProgress
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import app.prefs.ViewUtils
import app.sso.GoogleSignInHelper
import app.sso.SignInCallback
import ads2.HelpshiftSupport as HelpCenter
import ads2.SignInManager
import text.ColorUtils
import text.PageKeyEncoder
import text.StringFormatter
import observers.EmptyConsumer
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import okhttp3.Cookie
import okhttp3.CookieJar
import java.io.IOException
import java.util.regex.Pattern

class ServiceLoginActivity : FlipboardActivity() {
    /**
     * Read from the "service" extra. handleLoginResult stops without doing anything while this is
     * null.
     */
    private var serviceId: String? = null
    private var serviceHost: String? = null
    /**
     * When true, the web path builds a subscribe URL instead of a login URL.
     */
    private var subscribe = false
    /**
     * When present, this is appended to the web login URL as a "token" query parameter.
     */
    private var loginToken: String? = null
    /**
     * When set, this section is opened after login instead of the section returned by loginUser.
     */
    private var entrySectionId: String? = null
    private var usageOpenedFrom: String? = null
    private var service: ConfigService? = null
    private var webView: FLWebView? = null
    /**
     * Uptime in milliseconds of the last back press that the WebView branch handled. It limits
     * WebView back navigation to one step per 400 ms.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Set only on the youtube path. onActivityResult forwards results to it.
     */
    private var googleSignInHelper: GoogleSignInHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips all setup once the base class has already started finishing the activity.
        if (isFinishing) return

        // Get parameters
        serviceId = intent.getStringExtra("service")
        serviceHost = intent.getStringExtra("service_host")
        subscribe = intent.getBooleanExtra("subscribe", false)
        loginToken = intent.getStringExtra("extra_query_parameter_token")
        entrySectionId = intent.getStringExtra("extra_entry_section_id")
        usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from")

        // An unknown service id logs a debug line and finishes the activity without setting a
        // result.
        val service = FlipboardManager.instance.getConfigService(serviceId)
        if (service == null) {
            val log = LOG2
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "missing service for ServiceLoginActivity"
                )
            }
            finish()
            return
        } else {
            this.service = service
        }

        if (serviceId == "youtube"
            && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS
        ) {
            // Google sign-in
            googleSignInHelper = GoogleSignInHelper(
                this,
                GoogleSignInHelper.Provider.YouTube,
                3242,
                object : SignInCallback {
                    override fun onTokenReceived(
                        serviceId: String,
                        token: String,
                        tokenType: String?,
                        apiServerUrl: String?
                    ) {
                        // Logs in with the activity's serviceId field, not the callback's
                        // serviceId parameter. Success or failure goes to LoginSubscriber on the
                        // main thread.
                        FlipboardManager.instance.configProvider.apiService
                            .loginWithToken(this@ServiceLoginActivity.serviceId, token, tokenType)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(LoginSubscriber(this@ServiceLoginActivity))
                    }

                    override fun onSignInAborted(signInMethod: SignInManager.SignInMethod) {
                        ViewUtils.showMessage(this@ServiceLoginActivity, R.string.google_sign_in_error_aborted)
                        finish()
                    }

                    override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
                        // Shows the error only while the activity is in the foreground. Unlike the
                        // abort case, the activity stays open.
                        if (isResumed) {
                            LoginProgress.showError(
                                this@ServiceLoginActivity, getString(R.string.generic_login_err_title),
                                errorMessage, true
                            )
                        }
                    }
                }
            ).also { it.start(this) }
            // Skips the native and web setup. The sign-in result comes back through
            // onActivityResult to the helper.
            return
        }

        if (service.authenticationMode == "native") {
            setupNativeLogin(service)
        } else {
            setupWebLogin()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation decides whether the portrait or landscape sizes apply, so the dialog size is
        // worked out again after each configuration change.
        applyTabletDimensions()
    }

    override fun getScreenName(): String {
        return "service_login"
    }

    override fun onBackPressed() {
        val webView = webView
        if (webView != null) {
            val now = SystemClock.uptimeMillis()
            // The WebView only goes back a page when touch is disabled and at least 400 ms have
            // passed since the last handled press. For example, with handled presses at 1000 and
            // 1200 ms, the second press falls through to super.onBackPressed.
            if (!FlipboardManager.instance.isTouchEnabled && now - lastBackPressTime >= 400) {
                lastBackPressTime = now
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Does nothing on the native and web paths, where the helper is null.
        googleSignInHelper?.onActivityResult(this, requestCode, resultCode, data)
    }

    private fun setupNativeLogin(service: ConfigService) {
        setContentView(R.layout.service_login_native)

        val toolbar = findViewById<FLToolbar>(R.id.service_login_native_toolbar)
        // Bluesky gets a fixed "(beta)" title. Every other service shows its configured name.
        toolbar.title = if (service.id == "bluesky") "Bluesky (beta)" else service.name

        // add a help item
        val help = LayoutInflater.from(this).inflate(
            R.layout.toolbar_text_button,
            toolbar,
            false
        ) as TextView
        help.setText(R.string.help_button)
        help.isAllCaps = true
        // The help button is added as a child view of the toolbar before the toolbar becomes the
        // support action bar.
        help.setOnClickListener {
            HelpCenter.openHelp(this)
        }
        toolbar.addView(help)
        setSupportActionBar(toolbar)

        val usernameInputLayout =
            findViewById<TextInputLayout>(R.id.service_login_native_username_or_email_input_layout)
        val usernameText = findViewById<EditText>(R.id.service_login_native_username_or_email)
        val passwordInputLayout =
            findViewById<TextInputLayout>(R.id.service_login_native_password_input_layout)
        val passwordText = findViewById<EditText>(R.id.service_login_native_password)
        val loginButton =
            findViewById<IconButton>(R.id.service_login_native_login_button)

        // update button state on input changes
        usernameText.addTextChangedListener(
            UsernameTextWatcher(
                usernameInputLayout,
                this,
                usernameText,
                passwordText,
                loginButton
            )
        )
        passwordText.addTextChangedListener(
            PasswordTextWatcher(
                passwordInputLayout,
                this,
                usernameText,
                passwordText,
                loginButton
            )
        )

        // handle login
        loginButton.setOnClickListener {
            val password = passwordText.text.toString()
            // A Bluesky password that does not look like an app password asks for confirmation
            // first. Accepting still runs the same login with the typed password. Cancel does
            // nothing.
            if (service.id == "bluesky" && !APP_PASSWORD_PATTERN.matcher(password).matches()) {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this@ServiceLoginActivity)
                    .setTitle(R.string.bluesky_app_password_check_title)
                    .setMessage(R.string.bluesky_app_password_check_message)
                    .setPositiveButton(R.string.bluesky_app_password_check_accept) { _, _ ->
                        performNativeLogin(service, usernameText.text.toString().trim(), password)
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
                return@setOnClickListener
            }
            performNativeLogin(service, usernameText.text.toString().trim(), password)
        }

        // update button state
        updateLoginButton(usernameText, passwordText, loginButton)
    }

    /**
     * Marks the password field with a "required" error when it is blank, then recomputes the
     * button from both fields. UsernameTextWatcher does the same for the username field.
     */
    private class PasswordTextWatcher(
        private val layout: TextInputLayout,
        private val activity: ServiceLoginActivity,
        private val usernameField: EditText,
        private val passwordField: EditText,
        private val button: IconButton
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            layout.error = when {
                // This is true only for non-null text that is not blank. Null, "" or "   " all
                // show the required error.
                s?.isBlank() == false -> null
                else -> activity.reasonRequiredText
            }
            activity.updateLoginButton(usernameField, passwordField, button)
        }
    }

    private class UsernameTextWatcher(
        private val layout: TextInputLayout,
        private val activity: ServiceLoginActivity,
        private val usernameField: EditText,
        private val passwordField: EditText,
        private val button: IconButton
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            layout.error = when {
                s?.isBlank() == false -> null
                else -> activity.reasonRequiredText
            }
            activity.updateLoginButton(usernameField, passwordField, button)
        }
    }

    /**
     * Shared by both watchers as the field error text.
     */
    private val reasonRequiredText by lazyContextString(R.string.fl_account_reason_required)

    private val whiteColor by lazyContextDimen(R.color.white)
    private val white30Color by lazyContextDimen(R.color.white_30)

    private fun updateLoginButton(
        usernameField: EditText,
        passwordField: EditText,
        button: IconButton
    ) {
        // Both fields need non-whitespace text. A password of only spaces keeps the button
        // disabled.
        val enable = !usernameField.text.isBlank() && !passwordField.text.isBlank()
        button.isEnabled = enable
        button.setTextColor(if (enable) whiteColor else white30Color)
    }

    private fun setupWebLogin() {
        // Phones use a full-screen layout. Tablets use a dialog layout that wraps its content, and
        // its size is then set by applyTabletDimensions.
        if (!FlipboardManager.instance.isTablet) {
            setContentView(R.layout.service_login_web)
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            setContentView(R.layout.service_login_web_dialog)
            window.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            applyTabletDimensions()
        }

        // Disable swipe gesture on the login screen
        swipeEnabled = false

        // Create URL
        val user = FlipboardManager.instance.user
        var resultUrl = if (subscribe)
            FlipboardManager.instance.sharedStorage.buildSubscribeUrl(user, serviceId)
        else
            FlipboardManager.instance.sharedStorage.buildLoginUrl(user, serviceId, serviceHost)

        // Add token query parameter when present
        val loginToken = loginToken
        if (loginToken != null) {
            resultUrl = StringFormatter.format(
                if (resultUrl.contains("?")) "%s&token=%s" else "%s?token=%s",
                resultUrl,
                this.loginToken
            )
        }
        LOG2.info("login: %s -> %s", serviceId, resultUrl)

        // Configure web view
        val webView = findViewById<FLWebView>(R.id.web_view)
        // Turns off the cache so each login page is fetched fresh.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        this.webView = webView

        // Transfer cookies from our store to the WebView's store
        val cookieManager = CookieManager.getInstance()
        // Clears all WebView cookies, then copies in the cookies held by the app's HTTP client
        // jar. If the jar is not an ApiCookieJar, the WebView starts with no cookies.
        cookieManager.removeAllCookies(null)
        cookieManager.setAcceptCookie(true)
        val cookieJar: CookieJar? = FlipboardManager.instance.networkManager.httpClient.cookieJar
        if (cookieJar is FlipboardCookieJar) {
            cookieJar.cookies?.forEach { cookie: Cookie ->
                cookieManager.setCookie(cookie.domain, cookie.toString())
            }
        }
        // Writes the copied cookies to storage before the first page load.
        cookieManager.flush()

        // Configure web view
        this.webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                LOG2.info("page end: %s", url)
                // The loading indicator is dismissed only while the activity is resumed.
                if (resumed) {
                    LoginProgress.dismiss(this@ServiceLoginActivity, "loading")
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                LOG2.info("page start: %s", url)
                if (resumed) {
                    FlipboardManager.instance.networkManager.onUrlLoading(url)
                }
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true cancels the navigation, so nothing loads while the activity is in
                // the background.
                if (!resumed) return true
                LOG2.info("loading: %s", url)
                // Shown for every intercepted navigation. onPageFinished dismisses it for pages
                // the WebView actually loads.
                LoginProgress.showLoading(this@ServiceLoginActivity)

                when {
                    url.startsWith("flipboard://yoyo?json=") -> {
                        val json = url.substring(22)

                        val decoded = PageKeyEncoder.decode(json)

                        // If parsing gives null, a default UserInfo is used, so the success check
                        // below still runs.
                        val loginResult = JsonUtils.fromJson(decoded, UserInfo::class.java)
                            ?: UserInfo()
                        if (loginResult.success) {
                            handleLoginResult(loginResult.get())
                        } else {
                            if (loginResult.errorcode == 1103) {
                                // error code 1103 means user cancel login
                                LOG2.info("%s: login was canceled: %s", serviceId, loginResult)
                                finish()
                            } else {
                                // Falls back to the generic error message when the server sent
                                // none.
                                val errorMessage = loginResult.errormessage
                                    ?: resources.getString(R.string.generic_login_err_msg)
                                LoginProgress.showError(
                                    this@ServiceLoginActivity,
                                    getString(R.string.generic_login_err_title),
                                    errorMessage,
                                    true
                                )
                            }
                        }
                        // The custom URL is handled here, so the WebView must not try to load it.
                        return true
                    }

                    // openUrl, market or mailto
                    url.startsWith("flipboard://openUrl?url=") -> {
                        // The target is read from the "url" query parameter. If it is missing, the
                        // VIEW intent is started with no data.
                        val uri = Uri.parse(url).getQueryParameter("url")
                        startActivity(Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse)))
                        return true
                    }
                    url.startsWith("market:") -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                    // mailto is handled only when some app can take the SENDTO intent. Otherwise
                    // the code falls through, returns false, and the WebView tries to load it.
                    url.startsWith("mailto:") -> {
                        val intent = Intent(Intent.ACTION_SENDTO)
                            .setData(Uri.parse(url))
                        if (ColorUtils.canHandleIntent(this@ServiceLoginActivity, intent)) {
                            finish()
                            startActivity(intent)
                            return true
                        }
                    }
                }
                // Any URL not handled above is loaded by the WebView itself.
                return false
            }
        }

        LoginProgress.showLoading(this)
        LOG2.info("load url %s", resultUrl)
        this.webView?.loadUrl(resultUrl)
    }

    private fun applyTabletDimensions() {
        // Keeps the default layout when there is no service, or when both portrait sizes are zero
        // or less. Only the portrait values are checked here.
        val service = service
        if (service == null
            || (service.loginPageTabletPortraitWidth <= 0
                    && service.loginPageTabletPortraitHeight <= 0)
        ) {
            return
        }
        val orientation = resources.configuration.orientation
        val rawWidth: Int
        val rawHeight: Int
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rawWidth = service.loginPageTabletPortraitWidth
            rawHeight = service.loginPageTabletPortraitHeight
        } else {
            rawWidth = service.loginPageTabletLandscapeWidth
            rawHeight = service.loginPageTabletLandscapeHeight
        }

        // support setting w:0 or h:0 to let the OS use WRAP_CONTENT
        val container = contentView2 as? ViewGroup
        val child = container?.getChildAt(0) ?: return
        val childLayoutParams = child.layoutParams
        val metrics = resources.displayMetrics
        // Configured sizes are in dp. Example: 540 on a density of 2.0 gives 1080 px, while 0
        // gives WRAP_CONTENT.
        childLayoutParams.width = if (rawWidth == 0)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                rawWidth.toFloat(),
                metrics
            ).toInt()
        childLayoutParams.height = if (rawHeight == 0)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                rawHeight.toFloat(),
                metrics
            ).toInt()
        child.layoutParams = childLayoutParams
    }

    /**
     * Receives the result of the youtube token login. A failed result is raised as an IOException
     * that carries the server's error message.
     */
    private class LoginSubscriber(
        private val activity: ServiceLoginActivity
    ) : EmptyConsumer<UserInfo>() {

        override fun onNext(userInfo: UserInfo) {
            if (userInfo.success) {
                activity.handleLoginResult(userInfo)
            } else {
                throw IOException(userInfo.errormessage)
            }
        }

        override fun onError(e: Throwable) {
            // Always shows the generic message, whatever the error was, and only while the
            // activity is resumed.
            if (activity.isResumed) {
                LoginProgress.showError(
                    activity,
                    activity.getString(R.string.generic_login_err_title),
                    activity.getString(R.string.generic_login_err_msg),
                    true
                )
            }
        }
    }

    private fun handleLoginResult(userInfo: UserInfo) {
        // Without a service id there is nothing to log or refresh, so nothing happens.
        val serviceId = serviceId ?: return // abort in weird cases

        // log usage
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
        usageEvent[UsageEvent.CommonEventData.target_id] = serviceId
        // nav_from is null when the "extra_usage_login_opened_from" extra was not given.
        usageEvent[UsageEvent.CommonEventData.nav_from] = usageOpenedFrom
        usageEvent.submit()

        // signal success to caller
        setResult(RESULT_OK)

        FlipboardManager.instance.refreshSectionsForService(serviceId)
        // The completion callback is posted to the main thread before any UI is touched.
        FlipboardManager.instance.loginUser(serviceId, userInfo, "social_login") { _, section, _ ->
            FlipboardManager.instance.runFunctionOnMainThread {
                // The activity finishes only when it is resumed. If it is in the background, it
                // stays open.
                if (resumed) {
                    val entrySectionId = entrySectionId
                    if (entrySectionId != null) {
                        // entrySectionId takes priority. If it is absent and no section came back,
                        // the activity just finishes.
                        SectionLauncher.fromSectionId(entrySectionId).start(this, "social_login")
                    } else if (section != null) {
                        SectionLauncher.fromSection(section).start(this, "social_login")
                    }
                    finish()
                }
            }
        }
    }

    private fun performNativeLogin(service: ConfigService, usernameOrEmail: String, password: String) {
        ViewUtils.hideSoftKeyboard(this)
        LoginProgress.showAuthenticating(this)
        // The username goes under the service's configured key, or "username" if there is none.
        // The password is passed separately.
        val params = mapOf((service.authenticationUserNameKey ?: "username") to usernameOrEmail)
        // A configured endpoint is called directly. Without one, the request goes through
        // loginToService with the service id.
        val authenticationEndPoint = service.authenticationEndPoint
        (if (authenticationEndPoint != null)
            FlipboardManager.instance.configProvider.apiService.loginAtEndpoint(authenticationEndPoint, params, password)
        else
            FlipboardManager.instance.configProvider.apiService.loginToService(params, password, service.id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { result: UserInfo ->
                LoginProgress.dismiss(this, "authenticating")
                // The progress dialog is dismissed first on both success and failure, then a short
                // message reports the outcome.
                if (result.success) {
                    ViewUtils.showMessage(this, R.string.native_sign_in_progress_login_succeeded)
                    handleLoginResult(result.get())
                    LOG2.info("native login, service: %s", serviceId)
                } else {
                    ViewUtils.showMessage(this, R.string.native_sign_in_progress_login_failed)
                }
            }
            .doOnError { _: Throwable ->
                LoginProgress.dismiss(this, "authenticating")
                ViewUtils.showMessage(this, R.string.native_sign_in_progress_login_failed)
            }
            .subscribe(EmptyConsumer<UserInfo>())
    }

    companion object {
        private val LOG2 = Logger.create("service_login")

        /**
         * A loose match for Bluesky app passwords (e.g. "xxxx-xxxx-xxxx-xxxx").
         */
        private val APP_PASSWORD_PATTERN = Pattern.compile("[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}")
    }
}
