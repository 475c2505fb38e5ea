package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's billing flow parameters (see {@link BillingClient}, a billing
 * service that is not rebuilt here).
 */
public final class BillingFlowParams {
    private String sku;
    private String skuType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        /**
         * Never read here; Play Billing uses the type to launch the purchase.
         */
        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
