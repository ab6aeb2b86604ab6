/*
 * Drives the SDK's shop screens under Robolectric against the local content server, opening each
 * shop through BelsatroScreenActivity and clicking rows in its package list. Helpers open a screen
 * from a content click, search nested fragments for a type, read list rows and count locally
 * stored purchase records. For a purchase to be granted, a test marks a product paid in the shop
 * manager with a token and marks the same token paid on the server. A finishing activity signals a
 * granted purchase, and a popup fragment signals an error. Every test relies on setUp starting the
 * server and signing in before the shop manager is read.
 */
package com.belsatro.sdk.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.TestHost;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.purchase.multi.BelsatroMultiItemShopFragment;
import com.belsatro.sdk.activity.purchase.single.BelsatroSingleItemShopFragment;
import com.belsatro.sdk.activity.purchase.subscription.BelsatroSubscriptionFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.server.ContentServer;
import com.belsatro.studio.billing.BelsatroBillingShopManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Shop manager taken from the settings, on which setPaid(product, token) makes the next buy of
     * that product come back paid with that token.
     */
    private BelsatroBillingShopManager store;

    @Before
    public void setUp() {
        TestHost.startServer();
        TestHost.signInAnonymously();
        // The cast requires the configured shop manager to be a BelsatroBillingShopManager, so
        // setUp throws ClassCastException for any other kind.
        store = (BelsatroBillingShopManager) BelsatroSettings.config().getShopManager();
    }

    /**
     * Builds the screen activity from the intent the click makes and runs setup(), which creates,
     * starts and resumes it before returning.
     */
    private static BelsatroScreenActivity open(OnBelsatroContentClick click) {
        return Robolectric.buildActivity(BelsatroScreenActivity.class,
                click.makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /** The shop screen of the key and, once its packages show, the shop fragment it chose. */
    private static BelsatroPackageShopFragment openShop(String shopKey) {
        // The contest and participant keys give the shop a participant; once that participant is
        // loaded, the vote shop's title names it.
        BelsatroScreenActivity activity = open(new OnBelsatroContentClick().setTarget("shop").setKey(shopKey)
                .setContestKey("contest-default").setParticipantKey("default-p1"));
        // A one-element array because the lambda may only capture effectively final locals; it
        // carries the fragment found inside the wait condition out to the caller.
        BelsatroPackageShopFragment[] shop = new BelsatroPackageShopFragment[1];
        // Waits until the fragment exists, its shopData is loaded and the list holds one child
        // view per package; rows() returns an empty list for a null list, so a list not yet laid
        // out keeps the wait going.
        TestHost.waitFor("the shop " + shopKey, () -> (shop[0] = find(activity.getSupportFragmentManager(), BelsatroPackageShopFragment.class)) != null
                && shop[0].shopData != null && rows(shop[0].getView().findViewById(R.id.belsatro_shop_package_list)).size() == shop[0].shopData.getPackages().size());
        return shop[0];
    }

    /**
     * Depth-first search that checks each fragment before its child fragments and returns the
     * first instance of the type, or null; a shop fragment hosted as a child of the screen's
     * fragment is found in the recursive call.
     */
    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Collects the list's attached child views in layout order; a null list yields an empty list
     * rather than throwing, which the wait conditions depend on.
     */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView; the buy
     * button's label is read this way too.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void buy(BelsatroPackageShopFragment shop, int row) {
        // Clicks the buy button of the row-th attached row; an index past the attached rows throws
        // IndexOutOfBoundsException.
        rows(shop.getView().findViewById(R.id.belsatro_shop_package_list)).get(row).findViewById(R.id.belsatro_shop_package_buy_button).performClick();
    }

    private static int storedPurchases() {
        // Counts every BelsatroPurchaseData row in the local store, whatever its product or user.
        return BelsatroRealmHelper.read(realm -> realm.where(BelsatroPurchaseData.class).findAll().size()).getData();
    }

    private static String me() {
        return BelsatroSettings.user().getMyUserKey();
    }

    @Test
    public void eachShopTypeShowsItsPackagesWithFormattedPrices() {
        BelsatroPackageShopFragment votes = openShop("shop-vote");
        // Each shop key opens its own fragment class: vote shops are multi-item, consumable and
        // permanent shops are single-item, and subscriptions have their own fragment.
        assertTrue(votes instanceof BelsatroMultiItemShopFragment);
        assertEquals("More votes for participant", votes.titleView.getText().toString());
        List<View> rows = rows(votes.getView().findViewById(R.id.belsatro_shop_package_list));
        assertEquals("5 votes", text(rows.get(0), R.id.belsatro_shop_package_title));
        assertEquals("0.99 €", text(rows.get(0), R.id.belsatro_shop_package_buy_button));
        assertEquals("2.99 €", text(rows.get(1), R.id.belsatro_shop_package_buy_button));

        BelsatroPackageShopFragment coins = openShop("shop-consumable");
        assertTrue(coins instanceof BelsatroSingleItemShopFragment);
        assertEquals("1.99 €", text(rows(coins.getView().findViewById(R.id.belsatro_shop_package_list)).get(0), R.id.belsatro_shop_package_buy_button));
        // The consumable shop hides the restore button, while the subscription shop below shows
        // it.
        assertEquals(View.GONE, coins.restoreButton.getVisibility());

        BelsatroPackageShopFragment extras = openShop("shop-permanent");
        assertTrue(extras instanceof BelsatroSingleItemShopFragment);
        assertEquals("Dark theme", text(rows(extras.getView().findViewById(R.id.belsatro_shop_package_list)).get(0), R.id.belsatro_shop_package_title));

        BelsatroPackageShopFragment premium = openShop("shop-subscription");
        assertTrue(premium instanceof BelsatroSubscriptionFragment);
        assertEquals("4.99 €", text(rows(premium.getView().findViewById(R.id.belsatro_shop_package_list)).get(0), R.id.belsatro_shop_package_buy_button));
        assertEquals(View.VISIBLE, premium.restoreButton.getVisibility());
    }

    @Test
    public void purchaseNotPaidOrNotVerifiedGrantsNothing() {
        BelsatroPackageShopFragment coins = openShop("shop-consumable");
        // Nothing has been marked paid, so this click grants nothing and the screen stays open.
        buy(coins, 0);
        assertFalse(coins.getActivity().isFinishing());

        // The store says paid, but the server never saw that payment: an error shows.
        store.setPaid("coins_100", "forged-token");
        buy(coins, 0);
        TestHost.waitFor("the error", () -> find(coins.getActivity().getSupportFragmentManager(), BelsatroPopupFragment.class) != null);
        assertFalse(coins.getActivity().isFinishing());
        // The server's record for this user is an empty list and nothing is stored locally, so
        // neither side granted the coins.
        assertEquals("{\"purchases\":[]}", ContentServer.purchases(me()));
        assertEquals(0, storedPurchases());
    }

    @Test
    public void paidPurchasesAddVotesAndItemsAndShowInHistory() {
        // The contest and participant are loaded first, so the vote shop titles itself with the
        // participant's name rather than the generic text the first test sees.
        BelsatroSDK.getContest("contest-default").load();
        BelsatroSDK.getSingleParticipant("default-p1").load();
        TestHost.waitFor("the participant", () -> BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, "default-p1") != null).getData());

        BelsatroPackageShopFragment votes = openShop("shop-vote");
        assertEquals("More votes for Sunrise", votes.titleView.getText().toString());
        store.setPaid("votes_5", "token-votes");
        // The same token is marked paid on the server, so the server accepts the payment the store
        // reports.
        ContentServer.markPaid("token-votes");
        buy(votes, 0);
        TestHost.waitFor("the votes", () -> votes.getActivity().isFinishing());
        // The server's vote record for this participant and user holds a paid count of 5, matching
        // the "5 votes" package in row 0.
        assertTrue(ContentServer.votes("default-p1", me()).contains("\"paid\":5"));
        // The local participant's own paid vote count must reach 5 as well, which shows the grant
        // also reaches the local store.
        TestHost.waitFor("the local star votes", () -> BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, "default-p1").getVoteCountData().getMyVotes().getPaidCount()).getData() == 5);

        BelsatroPackageShopFragment coins = openShop("shop-consumable");
        store.setPaid("coins_100", "token-coins");
        ContentServer.markPaid("token-coins");
        buy(coins, 0);
        TestHost.waitFor("the item", () -> coins.getActivity().isFinishing());
        // After both the vote purchase and the coin purchase, one local purchase record exists.
        assertEquals(1, storedPurchases());

        // The "pending_purchase" target opens the purchase history, which must list both purchases
        // as two rows.
        BelsatroScreenActivity history = open(new OnBelsatroContentClick().setTarget("pending_purchase"));
        TestHost.waitFor("the history", () -> {
            BelsatroPurchaseHistoryFragment f = find(history.getSupportFragmentManager(), BelsatroPurchaseHistoryFragment.class);
            return f != null && rows(f.getView().findViewById(R.id.belsatro_purchase_history_list)).size() == 2;
        });
        List<String> titles = new ArrayList<>();
        for (View row : rows(history.findViewById(R.id.belsatro_purchase_history_list))) {
            titles.add(text(row, R.id.belsatro_purchase_history_row_title) + ": " + text(row, R.id.belsatro_purchase_history_row_status));
        }
        // Natural order makes the check independent of row order; "100 coins" sorts before "5
        // votes" because '1' precedes '5'.
        titles.sort(null);
        assertEquals(List.of("100 coins: completed", "5 votes: completed"), titles);
    }

    @Test
    public void subscriptionIsBoughtAndRestored() {
        BelsatroPackageShopFragment premium = openShop("shop-subscription");
        store.setPaid("premium_month", "token-premium");
        ContentServer.markPaid("token-premium");
        buy(premium, 0);
        TestHost.waitFor("the subscription", () -> premium.getActivity().isFinishing());
        assertEquals(1, storedPurchases());

        // As on a fresh install: the store still owns the subscription, the app has no record.
        BelsatroRealmHelper.transaction(realm -> {
            realm.where(BelsatroPurchaseData.class).findAll().deleteAllFromRealm();
        }).runTransactionSync();
        BelsatroPackageShopFragment again = openShop("shop-subscription");
        again.restoreButton.performClick();
        // Restoring brings the count from 0 back to 1, so the subscription the store still owns is
        // recorded again once.
        TestHost.waitFor("the restore", () -> again.getActivity().isFinishing());
        assertEquals(1, storedPurchases());
    }
}
