/*
 * Part of the billing stand-in (see IabHelper): one bought product.
 */
package com.jalleza.gizmootlib.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
