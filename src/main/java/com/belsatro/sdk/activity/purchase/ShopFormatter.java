/*
 * Replaces {name} placeholders in shop text with live values: participant and contest titles, the
 * user's full name, the price and the currency symbol. Each wildcard is a supplier called on every
 * format, so setting participant or contest after construction changes later output.
 */
package com.belsatro.sdk.activity.purchase;

import com.belsatro.sdk.activity.purchase.BelsatroShopFragment.ShopWildcard;
import com.belsatro.sdk.activity.purchase.BelsatroShopFragment.WildcardFormatter;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class ShopFormatter implements WildcardFormatter {

    public final BelsatroShopData shopData;
    public final BelsatroShopPackage shopPackage;
    public final HashMap<String, ShopWildcard> wildcards = new HashMap<>();

    public BelsatroParticipantData participant;
    public BelsatroContestData contest;

    public ShopFormatter(BelsatroShopData shopData, BelsatroShopPackage shopPackage) {
        // The price and currency_symbol lambdas capture the constructor parameters, which shadow
        // the fields of the same names. The two anonymous classes read the mutable participant and
        // contest fields.
        wildcards.put("participant_title",
                new ShopWildcard() {
                    @Override
                    public String get() {
                        String title = null;
                        if (participant != null)
                            title = participant.getTitle();
                        // Falls back to a fixed word when there is no participant or it has no
                        // title; contest_title and user_name follow the same pattern.
                        if (title == null)
                            title = "participant";
                        return title;
                    }
                });
        wildcards.put("contest_title",
                new ShopWildcard() {
                    @Override
                    public String get() {
                        String title = null;
                        if (contest != null)
                            title = contest.getTitle();
                        if (title == null)
                            title = "title";
                        return title;
                    }
                });
        wildcards.put("user_name", () -> {
            String name = BelsatroSettings.user().getFullName();
            if (name == null)
                name = "user";
            return name;
        });
        wildcards.put("price", () -> {
            if (shopPackage == null || shopData == null)
                return "";
            // The package price is stored in hundredths: 499 becomes 4.99 before shopData formats
            // it.
            final double price = (double) shopPackage.getPrice() / 100;
            return shopData.formatPrice(price);
        });
        wildcards.put("currency_symbol", () -> {
            if (shopPackage != null) {
                final String formattedPrice = shopPackage.getPriceString();
                if (!CTextUtils.isEmpty(formattedPrice)) {
                    // Strips digits and dots from the formatted price, for example "$4.99" becomes
                    // "$".
                    return formattedPrice.replaceAll("\\d|\\.", "");
                }
            }
            // Used when there is no package or its price string is empty.
            if (shopData != null)
                return shopData.getCurrencySymbol();
            return "";
        });

        this.shopData = shopData;
        this.shopPackage = shopPackage;
    }

    @Override
    public String format(String message) {
        // A null message passes through as null.
        if (message == null)
            return null;
        // Replace every {key} in the message with the wildcard's current value
        for (Map.Entry<String, ShopWildcard> entry : wildcards.entrySet()) {
            final String value = entry.getValue().get();
            final String key = entry.getKey();
            // Each key is wrapped in escaped braces, so "price" matches the literal "{price}". The
            // value is quoted so that "$" or "\" in it is inserted literally, and a null value
            // removes the placeholder.
            message = message.replaceAll(key == null ? null : "\\{" + key + "\\}",
                    value != null ? Matcher.quoteReplacement(value) : "");
        }
        return message;
    }
}
