/*
 * Stand-in for Google sign-in's GoogleSignInAccount: a signed-in account, known by its e-mail
 * address.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
