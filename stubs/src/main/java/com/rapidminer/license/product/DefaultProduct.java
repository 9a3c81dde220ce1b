// Stand-in for the host's licence API (com.rapidminer.license.*): a product with its version, signature
// and constraints. The stand-in verifies no signature.
package com.rapidminer.license.product;

public class DefaultProduct implements Product {

    public DefaultProduct(String productId, String productVersion, boolean extension, String signature, Constraint[] constraints) {
    }
}
