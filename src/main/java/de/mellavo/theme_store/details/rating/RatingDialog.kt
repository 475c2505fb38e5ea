package de.mellavo.theme_store.details.rating

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.RatingBar
import de.mellavo.theme_store.R

/**
 * Asks for a rating of one to five whole stars, preset to the user's earlier rating. Rate reports
 * the stars chosen; Cancel, Back and a touch outside report a cancellation. The listener decides
 * when the dialog is dismissed.
 */
class RatingDialog private constructor(
        activity: Activity,
        private val userRating: Int,
        private val listener: OnRatingListener
) : Dialog(activity) {

    interface OnRatingListener {
        fun rated(dialog: RatingDialog, rating: Int)
        fun cancelled(dialog: RatingDialog)
    }

    private lateinit var ratingBar: RatingBar
    private lateinit var rateButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_rating)

        ratingBar = findViewById(R.id.ratingBar)
        rateButton = findViewById(R.id.rateButton)

        // Clamped so an out-of-range earlier rating still displays: 0 shows no stars, and 7 shows
        // five.
        ratingBar.rating = userRating.coerceIn(0, MAX_RATING).toFloat()
        // Rate stays disabled until at least one star is chosen.
        rateButton.isEnabled = chosenRating() >= MIN_RATING
        ratingBar.setOnRatingBarChangeListener { _, _, _ ->
            rateButton.isEnabled = chosenRating() >= MIN_RATING
        }

        rateButton.setOnClickListener {
            val rating = chosenRating()
            // Checked again on click, so a rating of zero is never reported.
            if (rating >= MIN_RATING) {
                listener.rated(this, rating)
            }
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { listener.cancelled(this) }
        // Back and a touch outside cancel the dialog, and the cancel arrives here.
        setOnCancelListener { listener.cancelled(this) }
    }

    /**
     * Rounds to whole stars: 3.5 gives 4, and 0.4 gives 0, which leaves Rate disabled.
     */
    private fun chosenRating(): Int = Math.round(ratingBar.rating).coerceIn(0, MAX_RATING)

    companion object {
        private const val MIN_RATING = 1
        private const val MAX_RATING = 5

        fun createAndShow(activity: Activity, userRating: Int, listener: OnRatingListener): RatingDialog {
            val dialog = RatingDialog(activity, userRating, listener)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            return dialog
        }
    }
}
