// Stand-in for the host's API (com.rapidminer.*): the host's extensions. The stand-in records the
// settings; it loads no extensions.
package com.rapidminer.tools.plugin;

import java.util.ArrayList;
import java.util.List;

public final class Plugin {

    private static final List<String> ADDITIONAL_EXTENSION_DIRS = new ArrayList<>();
    private static boolean initPlugins;

    private Plugin() {
    }

    public static synchronized void addAdditionalExtensionDir(String directory) {
        ADDITIONAL_EXTENSION_DIRS.add(directory);
    }

    public static synchronized void setInitPlugins(boolean init) {
        initPlugins = init;
    }
}
