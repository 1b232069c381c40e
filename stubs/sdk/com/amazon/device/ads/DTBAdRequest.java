// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
// A bid request. A load completes on the main thread and calls the app's callback: with no size
// set it fails; otherwise it succeeds with a bid whose key-values are the request's custom targets
// and, under "slot", each slot asked for with its size.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private final Map<String, String> customTargets = new LinkedHashMap<>();
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        Collections.addAll(this.sizes, sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sizes.isEmpty()) {
                callback.onFailure(new AdError("No ad size set."));
                return;
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            for (Map.Entry<String, String> target : customTargets.entrySet()) {
                params.put(target.getKey(), Collections.singletonList(target.getValue()));
            }
            List<String> slots = new ArrayList<>();
            for (DTBAdSize size : sizes) {
                slots.add(size.getSlotUUID() + ":" + size.getWidth() + "x" + size.getHeight());
            }
            params.put("slot", slots);
            callback.onSuccess(new DTBAdResponse(params));
        });
    }
}
