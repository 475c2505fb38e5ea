package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Play Billing 1.x's BillingClient, a billing service that is not rebuilt here. It
 * answers unpaid: the connection is set up at once, and a billing flow ends with ITEM_UNAVAILABLE
 * and no purchase, unless a test has recorded a purchase of that SKU with
 * {@link #recordPurchaseForTest}. Results reach the listeners on the main looper.
 */
public final class BillingClient {

    /** Response codes, the ints of Play Billing 1.x. */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** SKUs whose next billing flow a test has paid for; only a test's own call adds to it. */
    private static final List<String> RECORDED_PURCHASES = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;
    private volatile boolean ended;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored, unlike Play Billing, which binds its service with it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test-only hook, never called by the app: the next billing flow for {@code sku} answers OK with
     * a purchase of it. Each call pays for one flow.
     */
    public static void recordPurchaseForTest(String sku) {
        RECORDED_PURCHASES.add(sku);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK one main-looper turn later; Play Billing can answer BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ended = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ended) {
                    return;
                }
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    /**
     * Opens no purchase screen and ignores the activity, unlike Play Billing.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            reportPurchases(BillingResponse.SERVICE_DISCONNECTED, null);
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (RECORDED_PURCHASES.remove(params.getSku())) {
            Purchase purchase = new Purchase(params.getSku(), "GPA.stand-in." + UUID.randomUUID(),
                    "stand-in-token-" + UUID.randomUUID());
            reportPurchases(BillingResponse.OK, Collections.singletonList(purchase));
            return BillingResponse.OK;
        }
        reportPurchases(BillingResponse.ITEM_UNAVAILABLE, null);
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    private void reportPurchases(final int responseCode, final List<Purchase> purchases) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
                }
            }
        });
    }
}
