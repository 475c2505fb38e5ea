package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's purchases listener (see {@link BillingClient}, a billing service
 * that is not rebuilt here). {@code purchases} is null unless the response is OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
