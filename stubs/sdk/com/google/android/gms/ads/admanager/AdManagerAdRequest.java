// Stand-in for the Google Mobile Ads SDK (not served here): one ad request to Google Ad Manager.
package com.google.android.gms.ads.admanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdManagerAdRequest {
    private final Map<String, List<String>> customTargeting;
    private final String contentUrl;
    private final List<String> neighboringContentUrls;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        contentUrl = builder.contentUrl;
        neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
    }

    public Map<String, List<String>> getCustomTargeting() {
        return customTargeting;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private String contentUrl;
        private final List<String> neighboringContentUrls = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls.clear();
            neighboringContentUrls.addAll(urls);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
