package com.belsatro.sdk.db.realm.model.purchase;

import java.util.Locale;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A shop (vote packages or subscriptions) and its currency.
 */
public class BelsatroShopData extends RealmObject {

    @PrimaryKey
    private String key;
    private String shopType;
    private String currencySymbol;

    public String getKey() {
        return key;
    }

    public String getShopType() {
        return shopType;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Two decimals and the currency symbol: 4.99 gives "4.99 €".
     */
    public String formatPrice(double price) {
        if (currencySymbol == null) {
            return String.format(Locale.getDefault(), "%.2f", price);
        }
        return String.format(Locale.getDefault(), "%.2f %s", price, currencySymbol);
    }
}
