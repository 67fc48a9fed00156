// Stand-in for Firebase Auth's FirebaseAuth (not served here): signs in locally, with no server.
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /** Any non-empty token signs in a new current user; an empty one fails. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return Tasks.forException(new IllegalArgumentException("The custom token is empty"));
        }
        mCurrentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }
}
