// Stand-in for Firebase Remote Config (not served here): holds the defaults and values set through
// setDefaultsAsync; there is no config server, so a fetch completes at once with what it holds.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new LinkedHashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Sets the values the getters return; each value is kept as its string form. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Completes successfully: with no server there is nothing newer than what is held. */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Nothing fetched waits to be activated, so this completes with false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** The value for the key, or "" when there is none. */
    public synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = getString(key).trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : values.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
