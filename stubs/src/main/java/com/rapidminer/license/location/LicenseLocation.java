// Stand-in for the host's licence API (com.rapidminer.license.*): where licences are stored and loaded.
package com.rapidminer.license.location;

import java.time.LocalDate;
import java.util.List;

public interface LicenseLocation {

    void storeLicense(String productId, String productVersion, String edition, LocalDate start, LocalDate end, String licenseString)
            throws LicenseStoringException;

    List<String> loadLicenses(String productId) throws LicenseLoadingException;
}
