/*
 * Handles Firebase Cloud Messaging tokens, server notification registration and incoming push
 * data. Tokens are fetched asynchronously through requestFcmToken; for users whose
 * isOfflineSession is true they go onto eventQueue as events, otherwise registerTokenWithFlap
 * sends them to apiService. The persisted fcmRegisteredWithFlap flag and the in-memory
 * registeringWithFlap flag together stop repeated or overlapping registrations. A user change or a
 * new token clears the persisted flag, so the next registration attempt reaches the server again.
 */
package push

import android.content.Context
import io.reactivex.rxjava3.functions.Consumer
import com.google.firebase.messaging.FirebaseMessaging
import observers.EmptyConsumer
import reactive.EventBus
import flipboard.json.JsonUtils
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationDisplayer
import flipboard.service.FlipboardManager
import flipboard.service.AppPreferences
import flipboard.service.UserData
import flipboard.util.Logger
import flipboard.util.NotificationPolicy
import ads2.HelpshiftSupport
import app.prefs.PrefsDelegates
import io.reactivex.rxjava3.schedulers.Schedulers

object FcmManager {
	private val logger = Logger.create("fcm")

	/**
	 * Stored in settings prefs, so it survives restarts; it becomes true only in the registration
	 * request's doOnComplete.
	 */
	var fcmRegisteredWithFlap by PrefsDelegates.booleanPref(AppPreferences.settingsPrefs, "fcmRegisteredWithFlap", false)

	/**
	 * Set just before the request starts and cleared in doFinally (after completion, error or
	 * disposal), so calls made while a request is running return early.
	 */
	private var registeringWithFlap = false

	private val eventQueue = EventBus<PushEvent>()

	/**
	 * While true, messages for non-offline-session users are dropped instead of displayed.
	 */
	private var suppressNotifications = false

	private fun enqueueUserChange(current: UserData, old: UserData?, token: String?) = eventQueue.post(UserChangeEvent(current, old, token))

	private fun buildNotificationMessage(data: Map<String, String>): NotificationMessage {
		val message = NotificationMessage()
		message.uid = data["uid"]
		message.title = data["title"]
		// Falls back to a fixed alert text when the payload has no "alert" key.
		message.alert = data["alert"] ?: "Newsly Notification"
		message.actionURL = data["actionURL"]
		message.ignoreUid = data["ignoreUid"]
		message.smallImage = data["smallImage"]
		message.largeImage = data["largeImage"]
		// A non-numeric dateSent is logged and left unset, and the rest of the message is still
		// built.
		try {
			data["dateSent"]?.let { message.dateSent = it.toLong() }
		} catch (e: NumberFormatException) {
			Logger.main.w("notification dateSent is not a number", e)
		}
		message.usage_event_type = data["usage_event_type"]
		message.flab_cell_id = data["flab_cell_id"]
		message.flab_experiment_id = data["flab_experiment_id"]

		try {
			data["expireAt"]?.let { message.expireAt = it.toLong() }
		} catch (e: NumberFormatException) {
			Logger.main.w("notification expireAt is not a number", e)
		}
		// If the group JSON parses to null, return@let leaves message.group unchanged.
		data["group"]?.let { message.group = JsonUtils.fromJson(it, NotificationMessage.Group::class.java) ?: return@let }
		return message
	}

	private fun canShowNotification(): Boolean {
		// Blocks only when isBoxer is true and the policy blocks notifications; for example,
		// isBoxer false returns true whatever the policy says.
		return !FlipboardManager.getInstance().isBoxer || !NotificationPolicy.blocksNotifications(FlipboardManager.getInstance().context)
	}

	/**
	 * Starts process of registering the current user with the server. Can be called
	 * from multiple locations safely. Will not do any work if this device is
	 * already registered or if we are not logged in.
	 */
	@JvmStatic
	fun registerCurrentUser() = registerWithFlap(FlipboardManager.getInstance().user)


	@JvmStatic
	fun requestFcmToken(onToken: (String?) -> Unit) {
		// Reading it.result throws when the task failed, so the catch passes null to the callback
		// and callers treat that as "no token".
		FirebaseMessaging.getInstance().token.addOnCompleteListener {
			try {
				onToken(it.result)
			} catch (e: Exception) {
				onToken(null)
			}
		}
	}

	/**
	 * The default argument is evaluated on each call, so it reads whichever user is current at
	 * that moment.
	 */
	private fun isUserRegistered(user: UserData = FlipboardManager.getInstance().user) = user.isOfflineSession

	/**
	 * Fetches FCM token and uses it with the given user to register on the server if needed.
	 */
	@Synchronized
	private fun registerWithFlap(user: UserData) = requestFcmToken { registerTokenWithFlap(user, it) }

	/**
	 * Registers the given token with the server if the given user is ready and we
	 * haven't already done so.
	 */
	private fun registerTokenWithFlap(user: UserData, token: String?) {
		if (token == null) {
			logger.d("FCM token is null when trying to register")
			return
		}

		logger.d("Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap")
		// Checked before the user checks, so once registered or registering, no further work is
		// done.
		if (fcmRegisteredWithFlap || registeringWithFlap) return

		logger.d("User logged in: ${user.hasUserId()}, can show ${canShowNotification()}")
		if (!user.hasUserId() || !canShowNotification()) return

		// Offline-session users never register here; their token reaches them as a TokenEvent.
		if (isUserRegistered(user)) return

		registeringWithFlap = true
		logger.d("Actually starting to register with flap")

		(FlipboardManager.getInstance().getConfigProvider().apiService.registerNotification(token))
			.subscribeOn(Schedulers.io())
			.doOnComplete {
				fcmRegisteredWithFlap = true
				logger.d("Successfully registered with flap")
			}
			.doOnError(RegisterErrorHandler)
			.doFinally {
				registeringWithFlap = false
			}
			.subscribe(EmptyConsumer())
	}

	private fun unregisterOldUser(user: UserData) {
		if (!user.hasUserId()) return

		requestFcmToken { unregisterTokenOnServer(user, it) }
	}

	private fun unregisterTokenOnServer(user: UserData, token: String?) {
		FlipboardManager.getInstance().getConfigProvider().apiService.unregisterNotification(user.uid, token)
			.subscribeOn(Schedulers.io())
			.doOnComplete {
				logger.d("Device unregistered on server: $user")
			}
			.doOnError(UnregisterErrorHandler)
			.subscribe(EmptyConsumer())
	}

	/**
	 * Should be called each time our currently active user has changed.
	 */
	fun onUserChanged(current: UserData, old: UserData?) {
		if (old != null) unregisterOldUser(old)
		// Cleared before registerWithFlap, or the earlier user's success would block registering
		// current.
		fcmRegisteredWithFlap = false
		requestFcmToken { enqueueUserChange(current, old, it) }
		// The no-argument isUserRegistered() checks the manager's current user, not the current
		// parameter.
		if (!isUserRegistered()) registerWithFlap(current)
	}

	fun onNewToken(token: String) {
		logger.d("Got a new token: $token, user anonymous: ${FlipboardManager.getInstance().user.needsFlipboardAccount()}")

		fcmRegisteredWithFlap = false

		if (isUserRegistered()) {
			logger.d("Sending token to Briefing")
			eventQueue.post(TokenEvent(token))
		} else {
			logger.d("Sending token to Newsly")
			registerWithFlap(FlipboardManager.getInstance().user)
		}

		// Helpshift receives the token in both branches.
		HelpshiftSupport.registerPushToken(token)
	}

	fun onMessageReceived(context: Context, data: Map<String, String>) {
		// Messages Helpshift handles are consumed here and reach neither the event queue nor the
		// displayer.
		if (HelpshiftSupport.handleNotification(data)) return

		if (isUserRegistered()) {
			eventQueue.post(DataMessageEvent(context, data))
		} else if (canShowNotification()) {
			if (suppressNotifications) return
			NotificationDisplayer.showNotification(context, buildNotificationMessage(data))
		}
	}

	/**
	 * Registers the given [user] with the server if an FCM token can be found.
	 */
	fun registerUser(user: UserData) = registerWithFlap(user)

	/**
	 * Only logs; registeringWithFlap is reset by doFinally, and fcmRegisteredWithFlap stays false,
	 * so a later call retries.
	 */
	private object RegisterErrorHandler : Consumer<Throwable> {
		override fun accept(t: Throwable) {
			Logger.main.w("registerNotification failed: $t")
		}
	}

	private object UnregisterErrorHandler : Consumer<Throwable> {
		override fun accept(t: Throwable) {
			Logger.main.w("unregisterNotification failed: $t")
		}
	}
}
