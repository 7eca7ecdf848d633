/*
 * Stand-in for Google sign-in's GoogleSignIn. The sign-in service is not here: an account chosen in
 * Android's own account chooser becomes the account signed in on this device, kept until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Status code of a cancelled sign-in. */
    static final int SIGN_IN_CANCELLED = 12501;
    /** Name of the account signed in on this device, or null. */
    static String sAccountName = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Activity and options are ignored here, unlike the real method, which builds a client
        // from the options given.
        return new GoogleSignInClient();
    }

    /**
     * A chooser result that names an account signs that account in; anything else is a cancelled
     * sign-in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = null == data ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (null == name) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        sAccountName = name;
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
