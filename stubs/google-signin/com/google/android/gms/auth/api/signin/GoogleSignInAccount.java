/* Stand-in for Google's sign-in service: see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) { this.idToken = idToken; }

    public String getIdToken() { return idToken; }
}
