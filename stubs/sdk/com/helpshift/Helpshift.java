// Stand-in for the Helpshift support SDK (com.helpshift), which no registry here serves. Only the
// members the app calls, written from its callers: it keeps the install settings, the logged-in
// user and the push token it is given, and records which support screen was asked for last.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Helpshift {
    private static boolean installed;
    private static String platformId;
    private static String domain;
    private static Map<String, Object> installConfig = Collections.emptyMap();
    private static Map<String, String> user;
    private static String pushToken;
    private static Map<String, String> lastPush;
    private static String lastScreen;
    private static Map<String, Object> lastScreenConfig = Collections.emptyMap();

    private Helpshift() {
    }

    public static synchronized void install(Application application, String platformId, String domain, Map<String, Object> config) {
        Helpshift.platformId = platformId;
        Helpshift.domain = domain;
        Helpshift.installConfig = new HashMap<>(config);
        installed = true;
    }

    public static synchronized void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
    }

    public static synchronized void logout() {
        user = null;
    }

    public static synchronized void showConversation(Activity activity, Map<String, Object> config) {
        show("conversation", config);
    }

    public static synchronized void showFAQs(Activity activity, Map<String, Object> config) {
        show("faqs", config);
    }

    public static synchronized void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config) {
        show("faq/" + faqId, config);
    }

    public static synchronized void handlePush(Map<String, String> data) {
        lastPush = new HashMap<>(data);
    }

    public static synchronized void registerPushToken(String token) {
        pushToken = token;
    }

    private static void show(String screen, Map<String, Object> config) {
        if (!installed) {
            return;
        }
        lastScreen = screen;
        lastScreenConfig = new HashMap<>(config);
    }

    public static synchronized boolean isInstalled() {
        return installed;
    }

    public static synchronized Map<String, String> getUser() {
        return user;
    }

    public static synchronized String getPushToken() {
        return pushToken;
    }

    public static synchronized String getLastScreen() {
        return lastScreen;
    }
}
