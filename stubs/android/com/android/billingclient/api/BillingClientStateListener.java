package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's connection listener (see {@link BillingClient}, a billing service
 * that is not rebuilt here).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
