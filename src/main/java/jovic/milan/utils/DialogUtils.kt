package jovic.milan.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

object DialogUtils {
    /** Shows a small progress spinner that the user can't dismiss, and returns it for dismissing. */
    @JvmStatic
    fun showLoadingDialog(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        // Must precede setContentView, or requestWindowFeature throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(activity))
        // A transparent window background means only the spinner shows, not the dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps do nothing, so the caller must dismiss the returned dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }
}
