// Stand-in for the host's API (com.rapidminer.*): the host's preferences (settings by key).
package com.rapidminer.tools;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class ParameterService {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private ParameterService() {
    }

    public static void setParameterValue(String key, String value) {
        VALUES.put(key, value);
    }

    public static String getParameterValue(String key) {
        return VALUES.get(key);
    }

    public static Set<String> getParameterKeys() {
        return new TreeSet<>(VALUES.keySet());
    }
}
