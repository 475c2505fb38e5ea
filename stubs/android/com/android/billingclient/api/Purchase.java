package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's purchase (see {@link BillingClient}, a billing service that is not
 * rebuilt here). Only the stand-in creates one, for a purchase a test has recorded.
 */
public final class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    /**
     * Play Billing builds a purchase from signed JSON instead.
     */
    Purchase(String sku, String orderId, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
