/*
 * Drives Google sign-in and sign-out through FirebaseUI for one activity and tells the rest of the
 * app about the result. onAuthButtonClicked either launches the sign-in activity or asks the user
 * to confirm sign-out. The sign-in result only comes back if the host passes its activity results
 * to handleSignInResult. After a successful sign-in the theme store is refreshed on an IO thread,
 * and then the listener is called and a FirebaseAuthEvent is posted on the main thread. Dialogs
 * opened along the way are kept in fields so that dismissDialogs or releaseResources can close
 * them.
 */
package de.mellavo.theme_store.store

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.StoreRepository
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import jovic.milan.other.EventBus
import jovic.milan.utils.DialogUtils
import java.lang.ref.WeakReference
import java.util.Arrays

class FirebaseAuthInteractor(val activity: Activity,
                             val firebaseAuth: FirebaseAuth,
                             val eventBus: EventBus,
                             private val themeRepository: StoreRepository,
                             val onAuthStateChangeListener: AuthStateListener) {

    /**
     * Receives the signed-in user after a sign-in, or null after a cancelled or failed sign-in or
     * a completed sign-out.
     */
    interface AuthStateListener {
        fun onUserChanged(currentUser: FirebaseUser?)
    }

    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    private var dialog: Dialog? = null
    /**
     * Holds a subscription handle, but the sign-in chain in handleSignInResult never stores its
     * result here, so that chain is not cancelled by dispose().
     */
    private var disposable: io.reactivex.disposables.Disposable? = null

    /**
     * Closes any dialog this class has open and disposes the stored subscription; each field is
     * null-checked, so calling it with nothing open does nothing.
     */
    fun dismissDialogs() {
        this.disposable?.dispose()
        this.alertDialog?.dismiss()
        this.progressDialog?.dismiss()
        this.dialog?.dismiss()
    }

    /**
     * Runs the same steps as dismissDialogs, so either one can be used on teardown.
     */
    fun releaseResources() {
        this.disposable?.dispose()
        this.alertDialog?.dismiss()
        this.progressDialog?.dismiss()
        this.dialog?.dismiss()
    }

    /**
     * Returns true only when the request code is RC_SIGN_IN, whatever the outcome, so a caller can
     * pass on results meant for other requests.
     */
    fun handleSignInResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                dialog = DialogUtils.showLoadingDialog(activity)
                // The weak reference keeps the pending callback from holding the loading dialog
                // alive; if the dialog has been collected, the dismiss is skipped.
                val reference = WeakReference(dialog)
                // Themes are refreshed before the listener and bus hear of the new user, so they
                // see data for that user. A failed refresh is logged, and the user is signed in all
                // the same.
                themeRepository.refreshAllThemes()
                        .doOnError(ErrorLogger).onErrorComplete()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            reference.get()?.dismiss()
                            onAuthStateChangeListener.onUserChanged(firebaseAuth.currentUser)
                            eventBus.post(FirebaseAuthEvent(true))
                        }, ErrorLogger)
            } else {
                // Both branches report no user; only a non-null response also shows the failure
                // toast.
                if (response == null) {
                    onAuthStateChangeListener.onUserChanged(null)
                } else {
                    Toast.makeText(activity.applicationContext, R.string.Authentication_failed, Toast.LENGTH_LONG).show()
                    onAuthStateChangeListener.onUserChanged(null)
                }
            }
            return true
        }
        return false
    }

    fun onAuthButtonClicked() {
        val user = firebaseAuth.currentUser
        if (user == null) {
            startSignIn()
        } else {
            // Dismisses any earlier confirmation before showing a new one, so repeated taps do not
            // stack dialogs.
            alertDialog?.dismiss()
            alertDialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.firebase_signout_confirmation_title)
                    .setMessage(R.string.firebase_signout_confirmation_msg)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes) { _, _ -> signOut() }
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }
    }

    /**
     * Launches FirebaseUI with Google as the only provider; the result arrives later under
     * RC_SIGN_IN.
     */
    private fun startSignIn() {
        // Choose authentication providers
        val providers = Arrays.asList(AuthUI.IdpConfig.GoogleBuilder().build())

        // Create and launch sign-in intent
        val intent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.butterfly_logo)
                .build()
        activity.startActivityForResult(intent, RC_SIGN_IN)
    }

    private fun signOut() {
        // The dialog is indeterminate and not cancelable, so it stays up until one of the three
        // listeners below dismisses it.
        progressDialog = ProgressDialog.show(activity, "", "", true, false)
        AuthUI.getInstance()
                .signOut(activity)
                .addOnSuccessListener(OnSuccessListener<Void> {
                    // The event is posted even if the activity is finishing; only the listener
                    // call is skipped in that case.
                    eventBus.post(FirebaseAuthEvent(false))
                    progressDialog?.dismiss()
                    if (!activity.isFinishing) {
                        onAuthStateChangeListener.onUserChanged(null)
                    }
                })
                .addOnFailureListener(OnFailureListener {
                    Log.e(TAG, "Failed to sign out from Firebase!", it)
                    Crashlytics.log(Log.ERROR, TAG, "Failed to sign out from Firebase!")
                    Crashlytics.logException(it)
                    progressDialog?.dismiss()
                    if (!activity.isFinishing) {
                        Toast.makeText(activity.applicationContext, R.string.Sign_out_failed_msg, Toast.LENGTH_LONG).show()
                    }
                })
                .addOnCanceledListener(com.google.android.gms.tasks.OnCanceledListener {
                    progressDialog?.dismiss()
                })
    }

    /**
     * Posted with true after a sign-in and its theme refresh finish, and with false after a
     * sign-out succeeds.
     */
    data class FirebaseAuthEvent(val signedIn: Boolean)

    /**
     * Only prints the stack trace; it serves as both the doOnError hook and the subscriber's error
     * handler.
     */
    private object ErrorLogger: Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "FirebaseAuthInteractor"
        /**
         * Must match between startActivityForResult in startSignIn and the check in
         * handleSignInResult.
         */
        private const val RC_SIGN_IN = 2908
    }
}
