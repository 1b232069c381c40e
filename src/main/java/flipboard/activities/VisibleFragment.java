/*
 * Forwards visibility changes to the fragment's root view through FlipViewHolders.setVisible and
 * logs each change through a logger named pages. onResume and onPause dispatch only when the
 * fragment's own stored hint is visible and the parent fragment, if there is one, is also visible
 * to the user. setUserVisibleHint dispatches only while the fragment is resumed, and it stores the
 * new hint afterwards.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.util.Logger;

import holders.FlipViewHolders;

/* Tells the fragment's view when the fragment becomes visible to the user or stops being visible,
   taking the user visibility hint of the fragment and of its parent fragment into account.
 */
public abstract class VisibleFragment extends LifecycleFragment {
    private final static Logger log = Logger.create("pages");

    private final String className;

    /**
     * Last hint passed to setUserVisibleHint; it starts true, so a fragment that never receives a
     * hint still dispatches on resume and pause.
     */
    private boolean userVisible;

    public VisibleFragment() {
        className = getClass().getSimpleName();
        userVisible = true;
    }

    public void dispatchResuming(boolean isAlsoResumingActivity) {
        log.log("> %s , isResuming: %s", className, isAlsoResumingActivity);
        final View v = getView();
        if (v != null) {
            FlipViewHolders.setVisible(v, true);
        }
    }

    public void dispatchPausing(boolean isAlsoPausingActivity) {
        log.log("  %s < , isPausing: %s", className, isAlsoPausingActivity);
        final View v = getView();
        if (v != null) {
            FlipViewHolders.setVisible(v, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            dispatchPausing(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            dispatchResuming(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) dispatchResuming(false);
            else dispatchPausing(false);
        }
        // Updated after dispatching, so during those callbacks the field still holds the previous
        // hint.
        userVisible = isVisibleToUser;
    }

}
