package com.belsatro.sdk.db.realm.model.purchase;

import io.realm.RealmObject;

/**
 * A package sold in a shop.
 */
public class BelsatroShopPackage extends RealmObject {

    private String key;
    private String title;
    private String description;
    /** the store's product id */
    private String productId;
    /** votes a vote package gives */
    private int voteCount;
    /** in hundredths of the currency unit: 499 is 4.99 */
    private int price;
    /** the price as the store formats it, e.g. "€4.99" */
    private String priceString;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProductId() {
        return productId;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceString() {
        return priceString;
    }
}
