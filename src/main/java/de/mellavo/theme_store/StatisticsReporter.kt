/*
 * Posts purchase and redirect reports to the store's server through ThemeDataSource, adding the
 * app's package name, and fires each request without waiting for it.
 */
package de.mellavo.theme_store

import android.content.Context
import android.util.Log
import de.mellavo.theme_store.data.api.ThemeDataSource
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Sends the store's statistics in the background; a failed report is only logged.
 */
object StatisticsReporter {
    fun reportPurchase(api: ThemeDataSource, context: Context, themeId: Long, name: String?, currency: String?,
                       price: Int, userId: String) =
        send(api.reportPurchase(userId, themeId, name, currency, price, context.packageName))

    fun reportSamsungThemeStoreRedirect(api: ThemeDataSource, context: Context, themeId: Long, name: String?,
                                        userId: String) =
        send(api.reportSamsungThemeStoreRedirect(userId, themeId, name, context.packageName))

    /**
     * Subscribing is what sends the request; it runs on the IO scheduler, and the subscription is
     * not kept, so the caller cannot cancel or await it.
     */
    private fun send(report: Completable) {
        report.subscribeOn(Schedulers.io()).subscribe({}, { Log.w("StatisticsReporter", "Report not sent", it) })
    }
}
