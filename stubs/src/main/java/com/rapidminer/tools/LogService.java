// Stand-in for the host's API (com.rapidminer.*): the host's root logger.
package com.rapidminer.tools;

import java.util.logging.Logger;

public final class LogService {

    private static final Logger ROOT = Logger.getLogger("com.rapidminer");

    private LogService() {
    }

    public static Logger getRoot() {
        return ROOT;
    }
}
