// Stand-in for the host's licence API (com.rapidminer.license.*): a licence could not be stored in its location.
package com.rapidminer.license.location;

public class LicenseStoringException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseStoringException(String message) {
        super(message);
    }
}
