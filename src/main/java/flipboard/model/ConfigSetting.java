package flipboard.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of config.json. Every setting has a default, used while config.json does not name it.
 * Device idioms are merged into the top level before this is read (see AdConfigProvider).
 */
public class ConfigSetting {

    /**
     * String settings that are also mirrored into the settings preferences: property name to pref key.
     */
    public static final Map<String, String> stringConfigFlagsToSharedPrefMap = Collections.emptyMap();

    // Feed fetching
    private int feedFetchInitialItemCount = 20;
    private int feedFetchLoadMoreItemCount = 20;
    private boolean useGsonJsonReader = true;
    private boolean logUpdateFeedFailuresCausedByNetworkErrors = false;
    private int maxSavedItemCount = 500;
    private int historyMaxItemCount = 200;
    private long maxStateRestoreAgeSeconds = 3600;
    private long itemStateRestoreMaximumAgeIntervalMillis = 3600000L;
    private int undoScrollToTopThreshold = 10;
    /** How long a downloaded static file stays fresh, for DateFormatter.toMillis; 0 or less means one hour. */
    private long refetchSectionsAndConfigJSONBackgroundDuration = 0;
    private boolean forceNglForTopicSpaces = false;

    // Users and accounts
    private List<String> debugUsers = new ArrayList<>();
    private boolean enableResetUserInterceptor = false;
    private boolean disableUserCommsApi = false;
    private boolean disableSelmeMexUnifiedId = false;
    private int passwordMinLength = 6;
    private int maxFavoritesCount = 20;
    private int maxNumberEmailsPerLookupRequest = 100;
    private long noDynamicHomeMinimumUidV2 = Long.MAX_VALUE;
    private boolean enableActivityPubFeatures = false;
    private boolean enableVenetiaNotes = false;
    private boolean enableVenetiaMagazineAdvancement = false;
    private boolean enableStorySearch = false;
    private String enableBranchSdkMinAppVersion;
    private List<String> muteImmuneDomainList = new ArrayList<>();

    // Links
    private String privacyPolicyURLString;
    private String termsOfUseURLString;
    private String communityGuidelinesURLString;
    private String accountHelpURLString;
    private String copyrightUrl;
    private String trademarkUrl;
    private String defaultMagazineImageURLString;
    private String appRatingURL;
    private String appDownloadUrlForShareItem;
    private String appDownloadUrlForShareMagazine;
    private String appDownloadUrlForSharePackage;

    // Reader, web views and media
    private boolean readerEnabled = false;
    private boolean readerEduEnabled = false;
    private List<String> readerLocaleBlacklist = new ArrayList<>();
    private boolean enableWebViewJavascript = true;
    private List<String> domainsToAllowAutoPlayInWebView = new ArrayList<>();
    private List<String> webViewAppIntentBlacklist = new ArrayList<>();
    private boolean allowUsingPreloadedArticleContent = false;
    private boolean allowSharingImageData = false;
    private List<String> photoSaveDomainBlacklist = new ArrayList<>();
    private List<String> allowedVideoFileExtensions = new ArrayList<>();
    private List<String> allowedVideoMimeTypes = new ArrayList<>();
    private float imageMaxFullBleedRatioDifference = 0.1f;
    private int playerAutoPlayCountDownSeconds = 5;

    // Rating and happy users
    private int happyUserMinimumDaysSinceLastCrash = 7;
    private int happyUserMinimumDetailViewsSinceLastCrash = 10;
    private boolean happyUserHasOwnLocale = false;
    private int activeUserMinimumAppUsesLastPeriod = 5;
    private int activeUserMinimumAppUsesPeriod = 7;
    private long minTimeToDisplayRateMe = 604800;
    private long minTimeToDisplayRateMeAfterRateLater = 604800;
    private int minLaunchesToDisplayRateMe = 10;
    private int maxTimesToDisplayRateMe = 3;

    // Notifications
    private long pushNotificationPermissionDialogCooldownMillis = 604800000L;
    private PushNotificationSettingsGrouped pushNotificationSettingsGrouped;
    private int firstRunNotificationInitialDelay = 86400;
    private int firstRunNotificationRepeatDelay = 86400;
    private int firstRunNotificationMaxTimes = 3;

    // Consent
    private boolean disableConsentGDPR = false;
    private boolean disableConsentCCPA = false;

    // Ads
    // Pages between ads by feed type ("homefeed", "feed"), one entry per ad shown so far
    private Map<String, List<Integer>> adPacing = new HashMap<>();
    private Map<String, List<Integer>> adPacingNGL = new HashMap<>();
    private int adPrep = 2;
    private int adPrepNGL = 3;
    private int adInsertionRange = 1;
    private int adInsertionRangeNGL = 1;
    private int detailAdPacing = 0;
    private long detailAdRefreshInterval = 0;
    private String detailAdRefreshMinAppVersion;
    private int showPersistentVideoTimeoutSeconds = 5;
    private String prerollVideoAdTag = "";
    private boolean disableRenderRateFlipBeforeFirstAd = false;
    private boolean disableAdReportButton = false;
    private boolean disableAdReportAttachmentUpload = false;
    private boolean disableWhitespaceTapsInDFPNativeAds = false;
    private List<String> gamOnlyUnitIdPrefixes = new ArrayList<>();
    private String adBrandSafetyMinAppVersion;
    private boolean useBrandSafetyWithNativeSystemTemplateAds = false;
    private boolean useBrandSafetyWithFullscreenBannerAds = false;
    private boolean useBrandSafetyWith300x250BannerAds = false;
    private boolean useBrandSafetyWith300x600BannerAds = false;
    private boolean useBrandSafetyWith360x470BannerAds = false;
    private Map<String, String> adProductOverrides = new HashMap<>();
    private Map<String, String> adEngineeringOverrides = new HashMap<>();

    /**
     * The push notification settings of each settings group, keyed by the group's title key.
     */
    public static class PushNotificationSettingsGrouped {
        private List<Group> groups = new ArrayList<>();

        public static class Group {
            private String title;
            private List<String> settings = new ArrayList<>();
        }

        /**
         * Null when no group has this title.
         */
        public List<String> getSettingsForGroup(String groupTitle) {
            if (groups != null) {
                for (Group group : groups) {
                    if (groupTitle.equals(group.title)) {
                        return group.settings;
                    }
                }
            }
            return null;
        }
    }

    public int getFeedFetchInitialItemCount() { return feedFetchInitialItemCount; }
    public int getFeedFetchLoadMoreItemCount() { return feedFetchLoadMoreItemCount; }
    public boolean getUseGsonJsonReader() { return useGsonJsonReader; }
    public boolean getLogUpdateFeedFailuresCausedByNetworkErrors() { return logUpdateFeedFailuresCausedByNetworkErrors; }
    public int getMaxSavedItemCount() { return maxSavedItemCount; }
    public int getHistoryMaxItemCount() { return historyMaxItemCount; }
    public long getMaxStateRestoreAgeSeconds() { return maxStateRestoreAgeSeconds; }
    public long getItemStateRestoreMaximumAgeIntervalMillis() { return itemStateRestoreMaximumAgeIntervalMillis; }
    public int getUndoScrollToTopThreshold() { return undoScrollToTopThreshold; }
    public boolean getForceNglForTopicSpaces() { return forceNglForTopicSpaces; }

    public List<String> getDebugUsers() { return debugUsers; }
    public boolean getEnableResetUserInterceptor() { return enableResetUserInterceptor; }
    public boolean getDisableUserCommsApi() { return disableUserCommsApi; }
    public boolean getDisableSelmeMexUnifiedId() { return disableSelmeMexUnifiedId; }
    public int getPasswordMinLength() { return passwordMinLength; }
    public int getMaxFavoritesCount() { return maxFavoritesCount; }
    public int getMaxNumberEmailsPerLookupRequest() { return maxNumberEmailsPerLookupRequest; }
    public long getNoDynamicHomeMinimumUidV2() { return noDynamicHomeMinimumUidV2; }
    public boolean getEnableActivityPubFeatures() { return enableActivityPubFeatures; }
    public boolean getEnableVenetiaNotes() { return enableVenetiaNotes; }
    public boolean getEnableVenetiaMagazineAdvancement() { return enableVenetiaMagazineAdvancement; }
    public boolean getEnableStorySearch() { return enableStorySearch; }
    public String getEnableBranchSdkMinAppVersion() { return enableBranchSdkMinAppVersion; }
    public List<String> getMuteImmuneDomainList() { return muteImmuneDomainList; }

    public String getPrivacyPolicyURLString() { return privacyPolicyURLString; }
    public String getTermsOfUseURLString() { return termsOfUseURLString; }
    public String getCommunityGuidelinesURLString() { return communityGuidelinesURLString; }
    public String getAccountHelpURLString() { return accountHelpURLString; }
    public String getCopyrightUrl() { return copyrightUrl; }
    public String getTrademarkUrl() { return trademarkUrl; }
    public String getDefaultMagazineImageURLString() { return defaultMagazineImageURLString; }
    public String getAppRatingURL() { return appRatingURL; }
    public String getAppDownloadUrlForShareItem() { return appDownloadUrlForShareItem; }
    public String getAppDownloadUrlForShareMagazine() { return appDownloadUrlForShareMagazine; }
    public String getAppDownloadUrlForSharePackage() { return appDownloadUrlForSharePackage; }

    public boolean getReaderEnabled() { return readerEnabled; }
    public boolean getReaderEduEnabled() { return readerEduEnabled; }
    public List<String> getReaderLocaleBlacklist() { return readerLocaleBlacklist; }
    public boolean getEnableWebViewJavascript() { return enableWebViewJavascript; }
    public List<String> getDomainsToAllowAutoPlayInWebView() { return domainsToAllowAutoPlayInWebView; }
    public List<String> getWebViewAppIntentBlacklist() { return webViewAppIntentBlacklist; }
    public boolean getAllowUsingPreloadedArticleContent() { return allowUsingPreloadedArticleContent; }
    public boolean getAllowSharingImageData() { return allowSharingImageData; }
    public List<String> getPhotoSaveDomainBlacklist() { return photoSaveDomainBlacklist; }
    public List<String> getAllowedVideoFileExtensions() { return allowedVideoFileExtensions; }
    public List<String> getAllowedVideoMimeTypes() { return allowedVideoMimeTypes; }
    public float getImageMaxFullBleedRatioDifference() { return imageMaxFullBleedRatioDifference; }
    public int getPlayerAutoPlayCountDownSeconds() { return playerAutoPlayCountDownSeconds; }

    public int getHappyUserMinimumDaysSinceLastCrash() { return happyUserMinimumDaysSinceLastCrash; }
    public int getHappyUserMinimumDetailViewsSinceLastCrash() { return happyUserMinimumDetailViewsSinceLastCrash; }
    public boolean getHappyUserHasOwnLocale() { return happyUserHasOwnLocale; }
    public int getActiveUserMinimumAppUsesLastPeriod() { return activeUserMinimumAppUsesLastPeriod; }
    public int getActiveUserMinimumAppUsesPeriod() { return activeUserMinimumAppUsesPeriod; }
    public long getMinTimeToDisplayRateMe() { return minTimeToDisplayRateMe; }
    public long getMinTimeToDisplayRateMeAfterRateLater() { return minTimeToDisplayRateMeAfterRateLater; }
    public int getMinLaunchesToDisplayRateMe() { return minLaunchesToDisplayRateMe; }
    public int getMaxTimesToDisplayRateMe() { return maxTimesToDisplayRateMe; }

    public long getPushNotificationPermissionDialogCooldownMillis() { return pushNotificationPermissionDialogCooldownMillis; }
    public PushNotificationSettingsGrouped getPushNotificationSettingsGrouped() { return pushNotificationSettingsGrouped; }
    public int getFirstRunNotificationInitialDelay() { return firstRunNotificationInitialDelay; }
    public int getFirstRunNotificationRepeatDelay() { return firstRunNotificationRepeatDelay; }
    public int getFirstRunNotificationMaxTimes() { return firstRunNotificationMaxTimes; }

    public boolean getDisableConsentGDPR() { return disableConsentGDPR; }
    public boolean getDisableConsentCCPA() { return disableConsentCCPA; }

    public Map<String, List<Integer>> getAdPacing() { return adPacing; }
    public Map<String, List<Integer>> getAdPacingNGL() { return adPacingNGL; }
    public int getAdPrep() { return adPrep; }
    public int getAdPrepNGL() { return adPrepNGL; }
    public int getAdInsertionRange() { return adInsertionRange; }
    public int getAdInsertionRangeNGL() { return adInsertionRangeNGL; }
    public int getDetailAdPacing() { return detailAdPacing; }
    public long getDetailAdRefreshInterval() { return detailAdRefreshInterval; }
    public long getRefetchSectionsAndConfigJSONBackgroundDuration() { return refetchSectionsAndConfigJSONBackgroundDuration; }
    public String getDetailAdRefreshMinAppVersion() { return detailAdRefreshMinAppVersion; }
    public int getShowPersistentVideoTimeoutSeconds() { return showPersistentVideoTimeoutSeconds; }
    public String getPrerollVideoAdTag() { return prerollVideoAdTag; }
    public boolean getDisableRenderRateFlipBeforeFirstAd() { return disableRenderRateFlipBeforeFirstAd; }
    public boolean getDisableAdReportButton() { return disableAdReportButton; }
    public boolean getDisableAdReportAttachmentUpload() { return disableAdReportAttachmentUpload; }
    public boolean getDisableWhitespaceTapsInDFPNativeAds() { return disableWhitespaceTapsInDFPNativeAds; }
    public List<String> getGamOnlyUnitIdPrefixes() { return gamOnlyUnitIdPrefixes; }
    public String getAdBrandSafetyMinAppVersion() { return adBrandSafetyMinAppVersion; }
    public boolean getUseBrandSafetyWithNativeSystemTemplateAds() { return useBrandSafetyWithNativeSystemTemplateAds; }
    public boolean getUseBrandSafetyWithFullscreenBannerAds() { return useBrandSafetyWithFullscreenBannerAds; }
    public boolean getUseBrandSafetyWith300x250BannerAds() { return useBrandSafetyWith300x250BannerAds; }
    public boolean getUseBrandSafetyWith300x600BannerAds() { return useBrandSafetyWith300x600BannerAds; }
    public boolean getUseBrandSafetyWith360x470BannerAds() { return useBrandSafetyWith360x470BannerAds; }
    public Map<String, String> getAdProductOverrides() { return adProductOverrides; }
    public Map<String, String> getAdEngineeringOverrides() { return adEngineeringOverrides; }
}
