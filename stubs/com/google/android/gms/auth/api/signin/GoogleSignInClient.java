/*
 * Stand-in for Google sign-in's GoogleSignInClient: the sign-in screen is Android's own account
 * chooser, and silent sign-in and sign-out use the account kept by GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        // Android's account chooser for Google accounts stands in for the Google sign-in screen.
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (null == GoogleSignIn.sAccountName) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(GoogleSignIn.sAccountName));
    }

    public Task<Void> signOut() {
        GoogleSignIn.sAccountName = null;
        return Tasks.forResult(null);
    }
}
