// Stand-in for Amazon Publisher Services (APS, com.amazon.device.ads), which no registry here serves.
// Why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
