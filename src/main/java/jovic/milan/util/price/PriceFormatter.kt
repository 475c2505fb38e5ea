package jovic.milan.util.price

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

/** Formats store prices, which the backend sends in cents with an ISO currency code. */
object PriceFormatter {

    /** The amount followed by the currency's symbol ("1,99 €"); the amount alone without a currency. */
    @JvmStatic
    fun format(currency: String?, formattedAmount: String): String {
        // A null or blank currency gives the amount alone.
        if (currency.isNullOrBlank()) return formattedAmount
        val symbol = try {
            // The symbol depends on the default locale, for example "$" or "US$". A code that is
            // not ISO 4217 throws, and the raw code is shown instead.
            Currency.getInstance(currency).symbol
        } catch (e: IllegalArgumentException) {
            currency
        }
        return "$formattedAmount $symbol"
    }

    /** A price in cents as an amount with two decimals in the device's locale (199 -> "1.99"). */
    @JvmStatic
    fun formatAmount(price: Int): String {
        val format = NumberFormat.getNumberInstance()
        format.minimumFractionDigits = 2
        format.maximumFractionDigits = 2
        // Scale 2 divides by 100 exactly, with no float rounding: 199 gives 1.99, -5 gives -0.05,
        // and 123456 gives "1,234.56" in English.
        return format.format(BigDecimal.valueOf(price.toLong(), 2))
    }
}
