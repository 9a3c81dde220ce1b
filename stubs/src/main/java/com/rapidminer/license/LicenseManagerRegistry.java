// Stand-in for the host's licence API (com.rapidminer.license.*): where the host's licence manager is
// registered, once.
package com.rapidminer.license;

public enum LicenseManagerRegistry {

    INSTANCE;

    private LicenseManager manager;

    /** Registers the manager; a second one is refused with IllegalStateException. */
    public synchronized void set(LicenseManager manager) {
        if (this.manager != null) {
            throw new IllegalStateException("A licence manager is already registered");
        }
        this.manager = manager;
    }

    /** The registered manager, or null. */
    public synchronized LicenseManager get() {
        return manager;
    }
}
