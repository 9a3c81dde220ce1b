package eu.obsavo;

import com.rapidminer.license.LicenseManager;
import com.rapidminer.license.LicenseManagerRegistry;

/**
 * The licence check of the operators: the host must hold an active licence.
 */
public final class NewObsavoLicense {

    /** The product id of the host. */
    private static final String HOST_PRODUCT_ID = "rapidminer-studio";

    private NewObsavoLicense() {
    }

    /** Null when the host's licence allows the operators, else the error message. */
    public static String getIncompatibleStudioLicenseErrorIfApplicable() {
        LicenseManager manager = LicenseManagerRegistry.INSTANCE.get();
        if (manager == null || manager.getActiveLicense(HOST_PRODUCT_ID) == null) {
            return "The host has no active licence; these operators need one.";
        }
        return null;
    }
}
