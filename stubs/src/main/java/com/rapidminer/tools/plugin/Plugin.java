// Stand-in for the host's API (com.rapidminer.*): the host's extensions. The stand-in loads no
// extensions, so it keeps none of their settings.
package com.rapidminer.tools.plugin;

public final class Plugin {

    private Plugin() {
    }

    public static void addAdditionalExtensionDir(String directory) {
    }

    public static void setInitPlugins(boolean init) {
    }
}
