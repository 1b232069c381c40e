package flipboard.model;

import java.util.Map;

import flipboard.service.FlapBaseUrlSettings;
import flipboard.service.FlintOverrides;

/**
 * One logged network request of the content API: when and how it was made and what it answered.
 * Times are epoch milliseconds.
 */
public class RequestLogEntry {
    public String url;
    public String httpMethod;
    public long startTimeUTC;
    public String flJobId;
    public int statusCode;
    public long responseSizeBytes;
    public Map<String, Object> response;
    public boolean finished;

    /**
     * True for a request to the content API.
     */
    public boolean isFlipboardApiRequest() {
        return url != null && url.startsWith(FlapBaseUrlSettings.getBaseUrl());
    }

    /**
     * True for a request to the ad server.
     */
    public static boolean isAdApiRequest(String url) {
        return url != null && url.startsWith(FlintOverrides.getBaseUrl());
    }
}
