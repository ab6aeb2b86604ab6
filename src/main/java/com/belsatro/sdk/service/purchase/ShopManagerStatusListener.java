package com.belsatro.sdk.service.purchase;

/**
 * Told when the billing connection of the shop manager changes.
 */
public interface ShopManagerStatusListener {
    void onShopStatus(boolean isConnected, int responseCode);
}
