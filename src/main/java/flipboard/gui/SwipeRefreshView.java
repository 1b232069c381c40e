package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that ignores all touch events while disabled via setEnabled(false),
 * and that stops intercepting touches after requestDisallowInterceptTouchEvent(true).
 */
public class SwipeRefreshView extends SwipeRefreshLayout {
    private boolean touchEnabled = true;

    // Cached value of the last requestDisallowInterceptTouchEvent call.
    private boolean disallowIntercept = false;

    public SwipeRefreshView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When disabled, returning false leaves the event unhandled, and children receive nothing.
        if (!touchEnabled) {
            return false;
        }
        boolean result = super.dispatchTouchEvent(ev);

        // The disallow flag lasts one gesture and is cleared on UP or CANCEL.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            // Reset disallowIntercept at the end of a gesture.
            disallowIntercept = false;
        }
        return result;
    }

    /**
     * Like SwipeRefreshLayout.onInterceptTouchEvent, but returns false
     * if requestDisallowInterceptTouchEvent(true) has been called.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!disallowIntercept) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The superclass is not called, so SwipeRefreshLayout's own handling of this request is
        // bypassed. Only the flag and the parent see it.
        this.disallowIntercept = disallowIntercept;
        // Pass the request on to the parent without calling the superclass.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // touchEnabled mirrors the enabled state, so touches stop together with refresh.
        touchEnabled = enabled;
    }
}
