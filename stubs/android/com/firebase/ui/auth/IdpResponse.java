package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Stand-in for FirebaseUI Auth's IdpResponse, the outcome of a sign-in flow of a sign-in service
 * that is not rebuilt here. A result without one (null) means the flow was left; a failed sign-in
 * has one too. Only a test makes a result, with {@link #signInResultForTest} or
 * {@link #signInFailureResultForTest}.
 */
public final class IdpResponse {
    /** FirebaseUI's own extra of the result data. */
    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_IDP_RESPONSE)) {
            return null;
        }
        // Carries no provider, token or error, unlike FirebaseUI's, which reads them from the
        // intent.
        return new IdpResponse();
    }

    /**
     * Test-only hook, never called by the app: signs the user in to {@link FirebaseAuth} and returns
     * the data the sign-in activity hands back with RESULT_OK.
     */
    public static Intent signInResultForTest(String uid, String displayName) {
        FirebaseAuth.getInstance().signIn(uid, displayName);
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, true);
    }

    /**
     * Test-only hook, never called by the app: the data the sign-in activity hands back with
     * RESULT_CANCELED when sign-in failed. Nobody is signed in.
     */
    public static Intent signInFailureResultForTest() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, false);
    }
}
