/*
 * Schedules a first-launch reminder alarm and, when the alarm fires, decides whether to show the
 * reminder notification. scheduleReminder and onReceive each do their work inside runWithWakeLock,
 * which holds a partial wake lock until a runnable handed to FlipboardManager.scheduleRunnable
 * finishes. On each alarm, onReceive reads a shown-count preference, the login state and a feature
 * flag. It then either shows the notification and bumps the count, or cancels the alarm.
 * Scheduling and both cancel paths build their PendingIntent for this receiver with request code
 * REQUEST_REMINDER, so they all refer to the same alarm.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.NotificationBuilder;
import flipboard.notifications.NotificationHelper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import text.FeatureFlags;
import text.IntentFlags;

/**
 * First launch notification scheduler and reminder.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    /**
     * Extra key whose value tells onReceive which alarm fired; intents without it are ignored, and
     * only ACTION_ALARM_REMINDER is acted on.
     */
    private static final String EXTRA_ALARM_ACTION = "extra_alarm_action";
    private static final String ACTION_ALARM_REMINDER = "action_alarm_reminder";
    /**
     * Shared request code; changing it in one place would make cancel stop matching the scheduled
     * alarm.
     */
    private static final int REQUEST_REMINDER = 270101;
    private static final String SUBCATEGORY_REMINDER = "reminder";
    /**
     * Counts how many reminders have been shown; onReceive compares it against the config's
     * maximum.
     */
    private static final String PREF_TIMES_FIRST_LAUNCH_REMINDER_SHOWN = "pref_times_first_launch_reminder_shown";

    /**
     * Every usage event from this class goes through here, so all of them get the same category
     * and type.
     */
    static void logUsage(final UsageEvent.EventAction eventAction) {
        submitUsageEvent(eventAction);
    }

    /**
     * Cancel a pending reminder and its notification
     */
    public static void cancelReminder(Context context) {
        // This intent carries no extra, but PendingIntent matching ignores extras, so it still
        // finds the alarm set by scheduleReminder.
        Intent intent = new Intent(FlipboardManager.getInstance().getContext(), FirstLaunchReminderReceiver.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(), REQUEST_REMINDER, intent, IntentFlags.pendingFlags(
                PendingIntent.FLAG_CANCEL_CURRENT, false));
        AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);

        // Also removes the notification with id 4 from the tray, so cancelling clears both the
        // future alarm and any reminder already shown.
        NotificationHelper.cancel(context, 4);
    }

    /**
     * Notification was clicked by the user
     */
    public static void handleNotificationClick() {
        // The nav-from marker is set at once, while the click event is only logged later when the
        // scheduled runnable runs.
        FlipboardManager.getInstance().setPendingNavFrom("reminder_notification");
        FlipboardManager.getInstance().scheduleRunnable(new Runnable() {
            @Override
            public void run() {
                logUsage(UsageEvent.EventAction.click_notification);
            }
        });
    }

    /**
     * Schedule a pending reminder
     */
    public static void scheduleReminder(final Context context) {
        // The wake lock keeps the device awake until the config fetch and alarm setup inside the
        // runnable are done.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.getInstance().fetchConfigNow();
                // Config delays are in seconds and are converted to milliseconds; for example,
                // 3600 becomes 3,600,000 ms, i.e. one hour after now.
                long initialDelay = config.getFirstRunNotificationInitialDelay() * 1000L;
                long delay = config.getFirstRunNotificationRepeatDelay() * 1000L;
                // A repeat delay of zero or less selects a one-shot alarm instead of a repeating
                // one.
                boolean canReschedule = delay > 0;

                Intent intent = new Intent(FlipboardManager.getInstance().getContext(), FirstLaunchReminderReceiver.class);
                intent.putExtra(EXTRA_ALARM_ACTION, ACTION_ALARM_REMINDER);
                PendingIntent broadcast = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(), REQUEST_REMINDER, intent, IntentFlags.pendingFlags(
                        PendingIntent.FLAG_CANCEL_CURRENT, false));

                AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                if (canReschedule) {
                    // ELAPSED_REALTIME counts time since boot and does not wake the device; with
                    // initial 3600 and repeat 86400, the first reminder comes about an hour from
                    // now and then roughly daily, with the system free to shift the exact times.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + initialDelay, delay, broadcast);
                } else {
                    // One-shot: fires once after initialDelay and never repeats.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + initialDelay, broadcast);
                }
                // Logged only after the alarm has been set, and still while the wake lock is held.
                logUsage(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    /**
     * Get WakeLock and schedule a runnable that releases it when done
     */
    private static void runWithWakeLock(Context context, final Runnable runnable) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may stay off.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flipboard:firstlaunchreminder");
        // Acquired with no timeout, so it is held until the wrapped runnable below finishes.
        wakeLock.acquire();
        Runnable canonicalRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Released in finally, so a throwing runnable does not leave the wake lock
                    // held.
                    wakeLock.release();
                }
            }
        };
        FlipboardManager.getInstance().scheduleRunnable(canonicalRunnable);
    }

    private static void submitUsageEvent(UsageEvent.EventAction eventAction) {
        // All reminder events share the firstlaunch category and the "reminder" type, so only the
        // action differs.
        UsageEvent.create(eventAction, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, SUBCATEGORY_REMINDER)
                .submit();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                final String alarmAction = intent.getStringExtra(EXTRA_ALARM_ACTION);
                if (alarmAction != null) {
                    ConfigSetting config = FlipboardManager.getInstance().fetchConfigNow();
                    boolean reminderDisabled = FeatureFlags.INSTANCE.isReminderDisabled();
                    boolean userIsLoggedIn = FlipboardManager.getInstance().getUser().hasUserId();

                    if (alarmAction.equals(ACTION_ALARM_REMINDER)) {
                        // Defaults to 0 when no reminder has been shown yet.
                        int timesShown = FlipboardManager.getInstance().getPrefs().getInt(PREF_TIMES_FIRST_LAUNCH_REMINDER_SHOWN, 0);

                        // Example: with max times 3 and timesShown 2, the reminder is shown and 3
                        // is stored; on the next alarm 3 < 3 fails, so control falls through to
                        // the cancel below.
                        if (timesShown < config.getFirstRunNotificationMaxTimes() && !userIsLoggedIn && !reminderDisabled) {
                            logUsage(UsageEvent.EventAction.trigger_notification);

                            NotificationBuilder notificationBuilder = new NotificationBuilder();
                            notificationBuilder.show(context, "general_flipboard");

                            timesShown++;
                            // apply writes the incremented count asynchronously.
                            FlipboardManager.getInstance().getPrefs().edit().putInt(PREF_TIMES_FIRST_LAUNCH_REMINDER_SHOWN, timesShown).apply();
                            // Returning here leaves a repeating alarm in place for the next
                            // reminder.
                            return;
                        }
                        // reminder no longer wanted - cancel further reminding
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(),
                                REQUEST_REMINDER, intent, IntentFlags.pendingFlags(
                                        PendingIntent.FLAG_CANCEL_CURRENT, false));
                        // The PendingIntent is rebuilt from the received intent, which targets
                        // this receiver with the same request code, so the cancel hits the alarm
                        // that fired.
                        AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        });
    }
}
