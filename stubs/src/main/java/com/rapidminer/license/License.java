// Stand-in for the host's licence API (com.rapidminer.license.*): an active licence of a product.
package com.rapidminer.license;

public interface License {
}
