/*
 * Stand-in for Google Play Games' entry point: only the members that the plug-in calls.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    /** A client of the in-memory save server, for the account's own saves. */
    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(account.getEmail());
    }
}
