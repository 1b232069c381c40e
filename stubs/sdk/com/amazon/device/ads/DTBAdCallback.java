// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
// Hears how a bid request ended.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
