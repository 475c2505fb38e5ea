package com.firebase.ui.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth's AuthUI, the entry of a sign-in service that is not rebuilt here.
 * The sign-in intent starts the stand-in {@link SignInActivity}, which has no service to sign in
 * with; a test signs a user in with {@link IdpResponse#signInResultForTest} instead. Signing out
 * signs {@link FirebaseAuth} out.
 */
public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Returns an already completed task; FirebaseUI's also signs out of the providers and
     * completes later.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A sign-in provider. */
    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        /** Google sign-in. */
        public static final class GoogleBuilder {
            public GoogleBuilder() {
            }

            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public final class SignInIntentBuilder {
        private final ArrayList<String> providerIds = new ArrayList<>();
        private int logo = -1;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providerIds.clear();
            for (IdpConfig config : idpConfigs) {
                providerIds.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        /** The intent of the stand-in sign-in activity in the running application. */
        public Intent build() {
            return new Intent()
                    .setClassName(currentApplication(), SignInActivity.class.getName())
                    .putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, providerIds)
                    .putExtra(SignInActivity.EXTRA_LOGO, logo);
        }
    }

    /**
     * FirebaseUI takes the application context from FirebaseApp, which is not rebuilt here either,
     * so the stand-in asks the process for its application.
     */
    private static Application currentApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to sign in from", e);
        }
        throw new IllegalStateException("No application to sign in from");
    }
}
