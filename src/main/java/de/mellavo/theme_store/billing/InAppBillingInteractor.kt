package de.mellavo.theme_store.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.Purchase
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import de.mellavo.theme_store.data.api.ThemeApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Wraps the callback-based BillingHelper in Rx. At most one purchase request is tracked at a time,
 * through pendingSku and pendingEmitter. This object is its own update listener and validator.
 */
class InAppBillingInteractor(private val activity: dagger.android.support.DaggerAppCompatActivity,
                             private val apiService: ThemeApi,
                             private val firebaseAuth: FirebaseAuth) : BillingHelper.PurchaseUpdateListener,
    BillingHelper.PurchaseValidator {

    /** contains the connection to google play billing */
    private var billingClient: BillingHelper? = null

    /** emitter of the pending purchase request, receives the purchase object after the purchase has succeeded */
    private var pendingEmitter: SingleEmitter<Purchase>? = null

    /** contains the subscription for the purchase request */
    private var subscription: Disposable? = null

    /**
     * The item we requested the purchase for and we should receive an update with. If the update happens for a different
     * item this indicates an error.
     */
    private var pendingSku: String? = null

    /**
     * start the connection to google play store
     */
    fun startConnection() {
        // Must run before purchase. Until then billingClient is null, no purchase flow is
        // launched, and the returned request never completes.
        billingClient = BillingHelper(
            activity = activity as Activity,
            purchaseUpdateListener = this,
            purchaseValidator = this
        )
    }

    /**
     * disconnect from the play store
     */
    fun disconnectClient() {

        // only when the connection state is 0 (OK)
        if (billingClient != null && billingClient?.connectionState() == 0) {
            billingClient?.connect()
        }
    }

    /**
     * stop the connection to google play billing clean up all objects
     */
    fun release() {
        // Ends the connection and drops the pending request. The emitter is discarded without a
        // signal, but disposing the subscription has already detached the caller's callbacks.
        billingClient?.endConnection()
        billingClient = null
        subscription?.dispose()
        pendingEmitter = null
        pendingSku = null
    }

    /**
     * request an in app billing purchase and return if the purchase has been successful
     * @param skuId the sku id for the in app billing purchase to request
     */
    fun purchase(skuId: String?, onPurchaseCompleted: (Purchase) -> Unit,
                 onPurchaseFailed: (Throwable) -> Unit): Disposable {
        // Set before subscribing, so an update arriving during the flow can be matched against it.
        pendingSku = skuId
        // The emitter is captured on subscription, which happens right below. A second purchase
        // call overwrites both the SKU and the emitter, so only the latest request can complete.
        val single: Single<Purchase> = Single.create { emitter ->
            pendingEmitter = emitter
            billingClient?.launchPurchaseFlow(skuId, "inapp")
        }
            .subscribeOn(AndroidSchedulers.mainThread())

        subscription = single
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    onPurchaseCompleted,
                    onPurchaseFailed
            )

        return subscription as Disposable
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // No purchases means the flow ended without one, which fails the pending request.
        if (purchases == null) {
            pendingEmitter?.onError(IllegalStateException("The purchase of $pendingSku was not completed."))
        }
        // Each purchase is handled on its own. Only the one matching pendingSku completes the
        // request; the others are logged.
        purchases?.forEach {
            handlePurchase(it)
        }
    }

    /**
     * return the purchase details to the subscriber
     */
    private fun handlePurchase(purchase: Purchase) {
        when {
            purchase.sku == pendingSku -> {

                // emit the purchase result
                pendingEmitter?.onSuccess(purchase)
                // Cleared after emitting. A repeated update for the same SKU then no longer
                // matches and is logged instead of reaching a finished Single.
                pendingEmitter = null
                pendingSku = null
            }

            else -> {
                // Mismatched updates are sent to Crashlytics as well as logcat, so they appear in
                // crash reports.
                Crashlytics.log(
                    "InAppBillingInteractor.onPurchaseUpdated() called for SKU ${purchase.sku} != $pendingSku with no associated emitter."
                )
                Log.w("InAppBillingInteractor",
                    "InAppBillingInteractor.onPurchaseUpdated() called for SKU ${purchase.sku} != $pendingSku with no associated emitter."
                )
                Log.d(
                    "InAppBillingInteractor",
                    "onPurchaseUpdated() called for SKU ${purchase.sku} != $pendingSku with no associated emitter."
                )
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }


    override fun validate(purchase: Purchase): Observable<Purchase> {
        // purchases are passed through without validation
        return Observable.just(purchase)
    }
}
