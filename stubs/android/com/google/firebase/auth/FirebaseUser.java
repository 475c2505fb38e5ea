package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for Firebase Authentication's signed-in user (see {@link FirebaseAuth}).
 */
public class FirebaseUser {
    private final String uid;
    private final String displayName;

    FirebaseUser(String uid) {
        this(uid, null);
    }

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The stand-in's users have no profile photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
