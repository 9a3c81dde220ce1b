// Stand-in for the host's licence API (com.rapidminer.license.*): a licence could not be loaded from its location.
package com.rapidminer.license.location;

public class LicenseLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseLoadingException(String message) {
        super(message);
    }
}
