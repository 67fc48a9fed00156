// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    /** Nothing reads the profile back, so the update only succeeds. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.forResult(null);
    }
}
