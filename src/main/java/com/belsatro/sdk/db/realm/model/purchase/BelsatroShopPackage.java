package com.belsatro.sdk.db.realm.model.purchase;

import io.realm.RealmObject;

/**
 * A package sold in a shop.
 */
public class BelsatroShopPackage extends RealmObject {

    /** in hundredths of the currency unit: 499 is 4.99 */
    private int price;
    /** the price as the store formats it, e.g. "€4.99" */
    private String priceString;

    public int getPrice() {
        return price;
    }

    public String getPriceString() {
        return priceString;
    }
}
