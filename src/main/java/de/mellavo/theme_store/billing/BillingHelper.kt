/*
 * Wraps a Play Billing client for one activity: construction starts the connection,
 * connectionState reports the last setup answer, and purchase results arrive in onPurchasesUpdated
 * because the client's listener is this object. Each purchase in a successful result is checked by
 * the validator, and the listener gets the validated list or null. endConnection is meant as the
 * last call, as it cancels a pending validation and closes the client.
 */
package de.mellavo.theme_store.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * The activity's connection to Play Billing: it connects when created, launches purchase flows and
 * hands on the purchases that pass the validator; a failed flow hands on none (null).
 */
class BillingHelper(private val activity: Activity,
                    private val purchaseUpdateListener: PurchaseUpdateListener,
                    private val purchaseValidator: PurchaseValidator) : PurchasesUpdatedListener {

    interface PurchaseUpdateListener {
        fun onPurchasesUpdated(purchases: List<Purchase>?)

        fun onBillingServiceDisconnected()
    }

    interface PurchaseValidator {
        fun validate(purchase: Purchase): Observable<Purchase>
    }

    /**
     * Declared above init so that client and state already hold their values when connect runs
     * from it.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this).build()
    private var state = BillingClient.BillingResponse.SERVICE_DISCONNECTED
    private var validation: Disposable? = null

    init {
        connect()
    }

    /** The answer to the last connection attempt; BillingResponse.OK (0) once connected. */
    fun connectionState() = state

    fun connect() {
        // A ready client is not started again, so repeated calls do nothing once connected.
        if (client.isReady) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                state = responseCode
            }

            override fun onBillingServiceDisconnected() {
                state = BillingClient.BillingResponse.SERVICE_DISCONNECTED
                purchaseUpdateListener.onBillingServiceDisconnected()
            }
        })
    }

    fun endConnection() {
        validation?.dispose()
        client.endConnection()
    }

    fun launchPurchaseFlow(skuId: String?, skuType: String) {
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build())
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            purchaseUpdateListener.onPurchasesUpdated(null)
            return
        }
        // flatMap merges validated purchases in the order they finish, and toList waits for all of
        // them; a validator that completes empty drops that purchase, and any error replaces the
        // whole list with null.
        validation = Observable.fromIterable(purchases).flatMap { purchaseValidator.validate(it) }.toList()
                .subscribe({ purchaseUpdateListener.onPurchasesUpdated(it) }, { purchaseUpdateListener.onPurchasesUpdated(null) })
    }
}
