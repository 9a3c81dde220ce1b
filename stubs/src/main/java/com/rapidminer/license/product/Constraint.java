// Stand-in for the host's licence API (com.rapidminer.license.*): a limit a licence may set, by key.
package com.rapidminer.license.product;

public final class Constraint {

    public Constraint(String key) {
    }
}
