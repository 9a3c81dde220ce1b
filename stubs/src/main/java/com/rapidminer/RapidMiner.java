// Stand-in for the host's API (com.rapidminer.*): starting the host inside another program. The
// stand-in loads no plugins and neither loads nor checks licences: its licence manager holds none.
package com.rapidminer;

import com.rapidminer.license.location.LicenseLocation;
import com.rapidminer.license.product.Product;

public final class RapidMiner {

    public enum ExecutionMode {
        COMMAND_LINE
    }

    private static boolean initialized;

    private RapidMiner() {
    }

    public static void setExecutionMode(ExecutionMode mode) {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init(Product product, LicenseLocation licenseLocation) {
        initialized = true;
    }
}
