// Stand-in for the host's licence API (com.rapidminer.license.*): the constraints licences set.
package com.rapidminer.license;

import com.rapidminer.license.product.Constraint;

public final class LicenseConstants {

    public static final Constraint DATA_ROW_CONSTRAINT = new Constraint("data_rows");
    public static final Constraint LOGICAL_PROCESSOR_CONSTRAINT = new Constraint("logical_processors");
    public static final Constraint MEMORY_LIMIT_CONSTRAINT = new Constraint("memory_limit");
    public static final Constraint WEB_SERVICE_LIMIT_CONSTRAINT = new Constraint("web_service_limit");

    private LicenseConstants() {
    }
}
