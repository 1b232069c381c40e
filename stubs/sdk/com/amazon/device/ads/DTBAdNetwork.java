// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
// The ad server the bids are handed to.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER
}
