/*
 * Stores one shop record in Realm under its primary key, with its type, currency symbol, title,
 * description and the packages it sells. formatPrice turns a price into display text with that
 * currency.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import java.util.Locale;

import io.realm.RealmList;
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
    /** may hold {participant_title}, {contest_title}, {user_name} ... wildcards */
    private String title;
    private String description;
    private RealmList<BelsatroShopPackage> packages = new RealmList<>();

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public RealmList<BelsatroShopPackage> getPackages() {
        return packages;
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
        // Without a symbol only the number is shown. %.2f rounds to two places, so 3.456 gives
        // "3.46". The decimal separator follows the device locale. The price is in whole units, so
        // a package price of 499 hundredths must be passed as 4.99.
        if (currencySymbol == null) {
            return String.format(Locale.getDefault(), "%.2f", price);
        }
        return String.format(Locale.getDefault(), "%.2f %s", price, currencySymbol);
    }
}
