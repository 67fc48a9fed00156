// Stand-in for Firebase Auth's UserProfileChangeRequest (not served here): a new display name
// and photo for the user.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {

    /**
     * Unlike Firebase's class, this stub offers no getters, so neither value can be read back.
     */
    private final String mDisplayName;
    private final Uri mPhotoUri;

    private UserProfileChangeRequest(String displayName, Uri photoUri) {
        mDisplayName = displayName;
        mPhotoUri = photoUri;
    }

    public static class Builder {

        private String mDisplayName;
        private Uri mPhotoUri;

        public Builder setDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            mPhotoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(mDisplayName, mPhotoUri);
        }
    }
}
