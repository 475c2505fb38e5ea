package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here. It starts
 * signed out; a test (or FirebaseUI's stand-in) signs a user in with {@link #signIn}.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The stand-in's own entry: the user with this id is signed in from now on. */
    public void signIn(String uid) {
        // Immediate, unlike the real asynchronous sign-in calls.
        currentUser = new FirebaseUser(uid);
    }

    /** The same, for a user with a display name. */
    public void signIn(String uid, String displayName) {
        currentUser = new FirebaseUser(uid, displayName);
    }

    public void signOut() {
        currentUser = null;
    }
}
