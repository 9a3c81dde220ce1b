// Stand-in for the host's licence manager (com.rapidminer.license.*). It decodes and verifies nothing,
// so it never holds an active licence: every licence check refuses.
package com.rapidminer.license.internal;

import com.rapidminer.license.License;
import com.rapidminer.license.LicenseManager;

public class DefaultLicenseManager implements LicenseManager {

    @Override
    public License getActiveLicense(String productId) {
        return null;
    }
}
