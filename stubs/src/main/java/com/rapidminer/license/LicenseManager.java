// Stand-in for the host's licence API (com.rapidminer.license.*): holds the products' licences.
package com.rapidminer.license;

public interface LicenseManager {

    /** The product's active licence, or null when it has none. */
    License getActiveLicense(String productId);
}
