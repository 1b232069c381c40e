// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
// A bid: the key-values the app passes on to the ad server's request.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> customParams;

    DTBAdResponse(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
