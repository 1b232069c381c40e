// Stand-in for Twitter Kit (which no registry serves): the sign-in client. No one is signed in: authorize fails with
// "not signed in", unless a caller (a test) has set a session with setActiveSession, which authorize then returns.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static TwitterSession activeSession;

    public static synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session;
        synchronized (TwitterAuthClient.class) {
            session = activeSession;
        }
        if (session != null) {
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("not signed in"));
        }
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
