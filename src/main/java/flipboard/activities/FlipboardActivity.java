package flipboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.trello.rxlifecycle4.LifecycleProvider;
import com.trello.rxlifecycle4.LifecycleTransformer;
import com.trello.rxlifecycle4.RxLifecycle;
import com.trello.rxlifecycle4.android.ActivityEvent;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import dialogs.ProgressDialog;
import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.jira.ReportIssueActivity;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The base of the app's screens. It publishes its lifecycle as an Rx stream, keeps the back-press
 * listeners and the result listeners of the activities it starts, shows the shared progress
 * dialog, closes on a swipe to the right and knows whether it is resumed, visible or finishing.
 */
public class FlipboardActivity extends HiltActivityBase implements LifecycleProvider<ActivityEvent> {

    /** A view (a popover, an expanded ad) that closes itself on back; true when it did. */
    public interface OnBackPressedListener {
        boolean dismissIfShowing();
    }

    /** Receives the result of an activity started with {@link #startActivityForResultWithListener}. */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    private static final String EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity";

    /** Every created and not yet destroyed screen, oldest first. */
    private static final List<WeakReference<FlipboardActivity>> liveActivities = new ArrayList<>();

    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();

    private boolean launchedByFlipboard;
    private boolean swipeEnabled = true;
    /** The swipe state before setSwipeEnabled(.., false) changed it; null when nothing is saved. */
    @Nullable private Boolean savedSwipeEnabled;
    /** False while a view has turned swiping off for the current touch gesture. */
    private boolean gestureSwipeEnabled = true;
    private GestureDetector swipeDetector;
    private boolean shouldAnimateTransition = true;
    private boolean reportIssueEnabled = true;
    private boolean finishing;
    private long resumedAt;
    private long activeTime;
    /** Whether this screen's usage is tracked for it; a screen that submits its own events turns it off. */
    public boolean isTrackingEnabled = true;
    @Nullable private View flipView;
    @Nullable private Dialog progressDialog;

    /** Calls [action] for every live screen of [type]. */
    public static <T extends FlipboardActivity> void forEachOfType(Class<T> type, Consumer<T> action) {
        for (WeakReference<FlipboardActivity> ref : new ArrayList<>(liveActivities)) {
            FlipboardActivity activity = ref.get();
            if (type.isInstance(activity)) {
                action.accept(type.cast(activity));
            }
        }
    }

    // Lifecycle

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveActivities.add(new WeakReference<>(this));
        launchedByFlipboard = getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false);
        updateOrientation();
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    @CallSuper
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen has set its content, so the window's features are settled.
        applyFullscreen();
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        resumedAt = System.currentTimeMillis();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    @CallSuper
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        if (resumedAt > 0L) {
            activeTime += System.currentTimeMillis() - resumedAt;
        }
        resumedAt = 0L;
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        // isDestroyed() already holds here while the window is still up, so the dialog is dismissed directly
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        for (int i = liveActivities.size() - 1; i >= 0; i--) {
            FlipboardActivity activity = liveActivities.get(i).get();
            if (activity == null || activity == this) {
                liveActivities.remove(i);
            }
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    // Rx lifecycle

    /** The lifecycle events of this screen; a new subscriber gets the latest one first. */
    public Observable<ActivityEvent> lifecycleEvents() {
        return lifecycleSubject.hide();
    }

    @NonNull
    @Override
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleEvents();
    }

    @NonNull
    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(@NonNull ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @NonNull
    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    // State

    /** The name usage events give this screen. */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /** The section the screen shows, for issue reports; null when it shows none. */
    @Nullable
    public Section getSection() {
        return null;
    }

    /** The items an issue report from this screen should carry; null for none. */
    @Nullable
    public List<FeedItem> getItemsForReport() {
        return null;
    }

    /** The screen's own state object, that it creates with its view model provider; null for none. */
    @Nullable
    public Object createViewModel() {
        return null;
    }

    /** The state kept across configuration changes; here the pending result listeners. */
    public ReaderStateViewModel getStateViewModel() {
        return new ViewModelProvider(this).get(ReaderStateViewModel.class);
    }

    public boolean getLaunchedByFlipboard() {
        return launchedByFlipboard;
    }

    public void setLaunchedByFlipboard(boolean launchedByFlipboard) {
        this.launchedByFlipboard = launchedByFlipboard;
    }

    public boolean getLaunchedByApp() {
        return launchedByFlipboard;
    }

    /** Whether another app opened this screen with a link. */
    public boolean getOpenedExternally() {
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    public boolean getResumed() {
        return isResumed();
    }

    /** Whether the screen is at least started, so the user can see it. */
    public boolean isActivityVisible() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isVisible() { return isActivityVisible(); }

    /** True once finish() was called on this screen. */
    public boolean getFinishing() {
        return finishing;
    }

    /** When the screen was last resumed, or 0 while it is not resumed. */
    public long getResumedAt() {
        return resumedAt;
    }

    /** The time in milliseconds the screen was resumed before its last pause. */
    public long getActiveTime() {
        return activeTime;
    }

    public boolean getShouldAnimateTransition() {
        return shouldAnimateTransition;
    }

    public void setShouldAnimateTransition(boolean shouldAnimateTransition) {
        this.shouldAnimateTransition = shouldAnimateTransition;
    }

    public boolean getReportIssueEnabled() {
        return reportIssueEnabled;
    }

    public void setReportIssueEnabled(boolean reportIssueEnabled) {
        this.reportIssueEnabled = reportIssueEnabled;
    }

    @Nullable
    public View getFlipView() {
        return flipView;
    }

    /** The flipping view the screen shows, if any. */
    public void setFlipView(@Nullable View flipView) {
        this.flipView = flipView;
    }

    // Views

    /** The container that holds the screen's content view. */
    public ViewGroup getContentView() {
        return findViewById(android.R.id.content);
    }

    public FLToolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    public View getContentView2() {
        return getContentView();
    }

    @Nullable
    public FLToolbar getToolbar2() {
        return findViewById(R.id.toolbar);
    }

    /** Makes [toolbar] the action bar of the screen. */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** Phones show the screens upright; tablets follow the device. */
    public void updateOrientation() {
        setRequestedOrientation(FlipboardManager.getInstance().isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Hides or shows the status bar as the "fullscreen" setting says. */
    public void applyFullscreen() {
        // The settings screen stores the toggle in this file.
        boolean fullscreen = getSharedPreferences("flipboard_settings", MODE_PRIVATE).getBoolean("fullscreen", false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }
    }

    // Navigation

    @Override
    public void startActivity(Intent intent) {
        // Every intent started from here is marked. An existing value is left unchanged.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true);
        }
        super.startActivity(intent);
    }

    /** Starts [intent] and hands its result to [listener], which survives a configuration change. */
    public void startActivityForResultWithListener(Intent intent, int requestCode, @Nullable ActivityResultListener listener) {
        ReaderStateViewModel state = getStateViewModel();
        if (state.getItems() == null) {
            state.setItems(new HashMap<>());
        }
        state.getItems().put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Intents started for a result are marked the same way as in startActivity.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    @CallSuper
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReaderStateViewModel state = getStateViewModel();
        if (state.getItems() != null) {
            ActivityResultListener listener = state.getItems().remove(requestCode);
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** The intent that opens the home screen from this one. */
    public Intent createHomeIntent(String navFrom) {
        return HomeCarouselActivity.createIntent(this, navFrom);
    }

    /** Opens the home screen with [intent] and closes this one. */
    public void startHomeIntent(Intent intent) {
        startActivity(intent);
        finish();
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    /** The newest listener that closes something takes the back press; otherwise the screen goes back. */
    @Override
    public void onBackPressed() {
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).dismissIfShowing()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void onBackPressedCompat() {
        onBackPressed();
    }

    public void navigateBack() {
        onBackPressed();
    }

    /**
     * Opens the issue report for [section] and [items], or for what this screen shows when they
     * are null. Screens that are themselves part of reporting turn this off.
     */
    public void reportBug(@Nullable Section section, @Nullable List<FeedItem> items) {
        if (!reportIssueEnabled) {
            return;
        }
        ReportIssueActivity.launch(this,
                section != null ? section : getSection(),
                items != null ? items : getItemsForReport(),
                null);
    }

    /** The animation of a screen that closes itself, unless the screen turned transitions off. */
    public void applyExitTransition() {
        if (shouldAnimateTransition) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    // Swipe to go back

    public boolean getSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Turns the swipe back on or off: for the current touch gesture only when [forGesture], else
     * until {@link #restoreSwipeState()}.
     */
    public void setSwipeEnabled(boolean enabled, boolean forGesture) {
        if (forGesture) {
            gestureSwipeEnabled = enabled;
        } else {
            if (savedSwipeEnabled == null) {
                savedSwipeEnabled = swipeEnabled;
            }
            swipeEnabled = enabled;
        }
    }

    /** Puts back the swipe state that setSwipeEnabled(.., false) changed. */
    public void restoreSwipeState() {
        if (savedSwipeEnabled != null) {
            swipeEnabled = savedSwipeEnabled;
            savedSwipeEnabled = null;
        }
    }

    public void resumeSwipe() {
        restoreSwipeState();
    }

    public void onItemActivated(boolean enabled, boolean forGesture) {
        setSwipeEnabled(enabled, forGesture);
    }

    public void onItemDeactivated() {
        restoreSwipeState();
    }

    public void setSectionNavigationActive(boolean enabled, boolean forGesture) {
        setSwipeEnabled(enabled, forGesture);
    }

    public void clearSectionNavigationActive() {
        restoreSwipeState();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureSwipeEnabled = true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (swipeEnabled && gestureSwipeEnabled) {
            if (swipeDetector == null) {
                swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(@Nullable MotionEvent down, @NonNull MotionEvent up, float velocityX, float velocityY) {
                        if (down == null) {
                            return false;
                        }
                        float dx = up.getX() - down.getX();
                        float dy = up.getY() - down.getY();
                        // A fast, mostly horizontal fling to the right goes back.
                        if (dx > 0 && Math.abs(dx) > 2 * Math.abs(dy) && velocityX > 1000f) {
                            onBackPressed();
                            return true;
                        }
                        return false;
                    }
                });
            }
            swipeDetector.onTouchEvent(ev);
        }
        return handled;
    }

    // Dialogs

    /** A builder of the screen's one progress dialog. */
    public class ProgressDialogBuilder {
        private CharSequence message;
        private boolean indeterminate = true;
        private boolean cancelable = true;

        public ProgressDialogBuilder setMessage(@StringRes int messageRes) {
            message = getString(messageRes);
            return this;
        }

        public ProgressDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows the dialog in place of the screen's earlier one. */
        public Dialog show() {
            dismissProgressDialog();
            Dialog dialog = ProgressDialog.create(FlipboardActivity.this, message, indeterminate, cancelable);
            progressDialog = dialog;
            showDialogSafely(dialog);
            return dialog;
        }

        /** Shows the dialog while the stream runs and dismisses it when the stream ends. */
        public <T> ObservableTransformer<T, T> getScheduler() {
            return upstream -> upstream
                    .doOnSubscribe(disposable -> show())
                    .doFinally(FlipboardActivity.this::dismissProgressDialog);
        }
    }

    public ProgressDialogBuilder createProgressBuilder() {
        return new ProgressDialogBuilder();
    }

    public ProgressDialogBuilder progressDialogBuilder() {
        return createProgressBuilder();
    }

    public ProgressDialogBuilder progressDialog() {
        return createProgressBuilder();
    }

    public ProgressDialogBuilder createProgressDialog() {
        return createProgressBuilder();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /** Shows [dialog] unless the screen is going away. */
    public void showDialogSafely(Dialog dialog) {
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    /** Dismisses [dialog] unless the screen is already gone. */
    public void dismissDialogSafely(DialogInterface dialog) {
        if (!isDestroyed()) {
            dialog.dismiss();
        }
    }

    /** Builds and shows the dialog of [builder] unless the screen is going away. */
    @Nullable
    public AlertDialog showAlertDialog(AlertDialog.Builder builder) {
        if (isFinishing() || isDestroyed()) {
            return null;
        }
        return builder.show();
    }

    @Nullable
    public AlertDialog showBuilderDialog(AlertDialog.Builder builder) {
        return showAlertDialog(builder);
    }
}
