/*
 * Part of the billing stand-in (see IabHelper): the products a user owns, which are none.
 */
package com.jalleza.gizmootlib.util;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
