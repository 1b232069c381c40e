// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }

    public DTBAdNetwork getAdNetwork() {
        return network;
    }
}
