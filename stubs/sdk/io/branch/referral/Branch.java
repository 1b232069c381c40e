// Stand-in for the Branch deep-link SDK (io.branch.referral.Branch), which no registry here serves.
// It holds no link data: a session finishes at once with empty referring params, as for an app
// opened without a deep link, and the latest referring params are empty too.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;
    private static boolean loggingEnabled;

    private final JSONObject latestReferringParams = new JSONObject();

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        /** Starts the session; the callback gets the referring params (none here). */
        public void init() {
            Branch branch = getAutoInstance(activity);
            if (callback != null) {
                callback.onInitFinished(branch.getLatestReferringParams(), null);
            }
        }
    }
}
