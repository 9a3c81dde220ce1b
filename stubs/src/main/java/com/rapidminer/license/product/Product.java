// Stand-in for the host's licence API (com.rapidminer.license.*): a licensed product.
package com.rapidminer.license.product;

public interface Product {
}
