package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for FirebaseUI Auth's sign-in activity (KickoffActivity), of a sign-in service that is
 * not rebuilt here. There is no service to sign in with, so when it is started it finishes at once
 * with RESULT_CANCELED and no data: the flow was left without a result. A test that wants a signed-in
 * user returns the data of {@link IdpResponse#signInResultForTest} as this activity's result.
 */
public class SignInActivity extends Activity {
    /** The provider ids that {@link AuthUI.SignInIntentBuilder} was given. */
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra.PROVIDERS";
    /** The logo drawable that {@link AuthUI.SignInIntentBuilder} was given, -1 for none. */
    static final String EXTRA_LOGO = "com.firebase.ui.auth.extra.LOGO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ignores the provider and logo extras, which FirebaseUI shows.
        setResult(RESULT_CANCELED);
        finish();
    }
}
