// Stand-in for the host's API (com.rapidminer.*): internal settings of the host.
package com.rapidminer.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private Settings() {
    }

    public static void setSetting(String key, String value) {
        SETTINGS.put(key, value);
    }
}
