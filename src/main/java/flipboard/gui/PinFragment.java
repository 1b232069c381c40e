/*
 * Shows a PIN entry screen and checks the input with FlipboardManager.isPinValid. The button, the
 * Enter key and the keyboard Done action all call submitPin. A valid PIN is saved under
 * "last_used", the host activity is finished and nextActivityClass is started in a new task; any
 * other input shows an error message. When the fragment is destroyed without an accepted PIN, the
 * stored PinSession is cleared.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.service.FlipboardManager;

import prefs.PinSession;
import app.prefs.ViewUtils;

public class PinFragment extends LifecycleFragment {
    /**
     * Which activity will be opened when a valid PIN is entered.
     */
    public static Class<? extends Activity> nextActivityClass = LaunchActivity.class;

    private EditText pinInput;

    /**
     * If true, then the correct PIN was entered. If false, onDestroy clears the stored
     * session.
     */
    private boolean pinAccepted;

    public static Fragment newInstance() {
        return new PinFragment();
    }

    /**
     * Compare entered text to correct PIN, and if it's valid then finish current activity
     * and launch {@link #nextActivityClass}.
     */
    public void submitPin() {
        String pinText = String.valueOf(pinInput.getText());
        FlipboardActivity activity = getHostActivity();
        // A missing host activity is treated like a wrong PIN and shows the error message.
        if (activity != null && FlipboardManager.getInstance2().isPinValid(pinText)) {

            FlipboardManager.getInstance2().getPrefs().edit()
                    .putString("last_used", pinText).apply();
            ViewUtils.showMessage(activity, "Nicely done");
            pinAccepted = true; // Prevent session from being cleared in onDestroy.
            activity.finish();
            // The current activity is finished before the next one is started, and the intent
            // carries FLAG_ACTIVITY_NEW_TASK.
            activity.startActivity(new Intent(activity, nextActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ViewUtils.finishTransition(activity);

        } else {
            ViewUtils.showMessage(requireContext(), "That's not valid");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the soft keyboard when the screen opens and resizes the window so the input stays
        // above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(flipboard.core.R.layout.pin_screen, container, false);
        pinInput = (EditText) view.findViewById(flipboard.core.R.id.pin_input);

        view.findViewById(flipboard.core.R.id.pin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });

        pinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press submits once; the up event
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitPin();
                    return true;
                }
                return false;
            }
        });

        pinInput.setOnEditorActionListener(this::handleEditorAction);
        return view;
    }

    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE submits; other editor actions return false and get the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPin();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the session if no valid PIN was entered.
        if (!pinAccepted) {
            PinSession.clear(requireContext());
        }
    }

}
