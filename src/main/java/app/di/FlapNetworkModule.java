package app.di;

import android.content.Context;
import android.content.SharedPreferences;

import ads2.AppRestarter;

import app.identity.IdentityProvider;

import config.AppInfo;
import config.DisplayConfigProvider;
import config.FlapConfigProvider;
import config.LocaleProvider;
import config.ServerSettings;

import flipboard.service.ContentGuideManager;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.Locale;

import json.JsonConfigKt;

import ngl.NglSettings;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Converter;
import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import text.ColorUtils;

/**
 * The inputs of the content API client (FlapClientFactory) that the app's other modules don't
 * provide: its HTTP client, base URL, display and locale values, the shared request data and the
 * JSON converter.
 */
public final class FlapNetworkModule {
    private FlapNetworkModule() {
    }

    /**
     * Network interceptors of the content client; this build adds none beyond the client's own.
     */
    public static List<Interceptor> networkInterceptors() {
        return java.util.Collections.emptyList();
    }

    /** The HTTP client the content client is built on, with the network interceptors. */
    public static OkHttpClient httpClient(List<Interceptor> networkInterceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.networkInterceptors().addAll(networkInterceptors);
        return builder.build();
    }

    /** Base URL from the server settings (default or the developer override); debug header in debug builds. */
    public static FlapConfigProvider flapConfig(SharedPreferences settingsPrefs) {
        final ServerSettings serverSettings = PreferencesModule.provide(settingsPrefs);
        final AppInfo appInfo = AdModule.provide();
        return new FlapConfigProvider() {
            @Override
            public String getBaseUrl() {
                return serverSettings.getBaseUrl();
            }

            @Override
            public boolean isDebug() {
                return appInfo.isDebugBuild();
            }
        };
    }

    /** Screen size: the diagonal in inches with one decimal; variant "ngl" in scroll mode. */
    public static final class DisplayConfig implements DisplayConfigProvider {
        @Override
        public String getScreenSize() {
            return String.format(Locale.US, "%.1f", FlipboardManager.getInstance2().getScreenDiagonal());
        }

        @Override
        public String getVariant() {
            return NglSettings.INSTANCE.isScrollMode() ? "ngl" : "";
        }
    }

    /** Language and country group of the content guide the user chose. */
    public static final class LocaleConfig implements LocaleProvider {
        @Override
        public String getLanguage() {
            return ContentGuideManager.getContentGuideLanguage();
        }

        @Override
        public String getCountryGroup() {
            return ContentGuideManager.getContentGuideLocale();
        }
    }

    /** The system web user agent with the app's part; null when the system has none. */
    public static String userAgent(Context context) {
        String systemUserAgent = ColorUtils.getUserAgentParts(context).first;
        return systemUserAgent == null ? null : AppRestarter.formatFlipboardAndroidUserAgent(systemUserAgent);
    }

    /**
     * Adds what the common-params interceptor leaves out of every request: udid, ver, device and
     * (unless the request has one) locale, and the user agent.
     */
    public static Interceptor sharedDataInterceptor(final IdentityProvider identity, final String userAgent) {
        return chain -> {
            HttpUrl url = chain.request().url();
            HttpUrl.Builder urlBuilder = url.newBuilder()
                    .addQueryParameter("udid", identity.getUdid())
                    .addQueryParameter("ver", FlipboardManager.getInstance2().getConfigProvider().getAppVersion())
                    .addQueryParameter("device", FlipboardManager.getInstance2().getConfigProvider().getDevice());
            if (url.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleOverrideManager.getCurrentLocale());
            }
            Request.Builder request = chain.request().newBuilder().url(urlBuilder.build());
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            return chain.proceed(request.build());
        };
    }

    /** Reads and writes the content API's JSON with the app's JSON settings. */
    public static Converter.Factory converterFactory() {
        return KotlinSerializationConverterFactory.create(JsonConfigKt.getJsonConfig(), MediaType.get("application/json"));
    }
}
