/*
 * Stand-in for Google's sign-in service (not available here): only what MainActivity calls.
 * The sign-in screen is whoever answers the sign-in intent; in a run here that is the caller.
 * It hands the account back in the result intent's extras: GoogleSignInClient.EXTRA_ID_TOKEN
 * holds the ID token. No result, or a result without an ID token, is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN);
        if (idToken == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
