// Stand-in for the Branch deep-link SDK's link properties (io.branch.referral.util.LinkProperties),
// which no registry here serves. It keeps the control parameters a link is made with.
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {
    private final HashMap<String, String> controlParams = new HashMap<>();

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
