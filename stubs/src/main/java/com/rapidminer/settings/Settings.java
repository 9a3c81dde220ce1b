// Stand-in for the host's API (com.rapidminer.*): internal settings of the host. Nothing here reads
// them, so the stand-in keeps none.
package com.rapidminer.settings;

public final class Settings {

    private Settings() {
    }

    public static void setSetting(String key, String value) {
    }
}
