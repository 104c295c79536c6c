package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In (play-services-auth), which Maven Central does not serve. Signing in
 * always hands back one fixed test account; it stays signed in until signOut.
 */
public final class GoogleSignIn {
    static final String TEST_ACCOUNT_EMAIL = "test.account@example.com";
    /**
     * Kept only in memory, so a new process starts signed out, unlike Play services, which
     * persists the sign-in.
     */
    static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /** Any result of the sign-in intent signs the test account in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        signedInAccount = new GoogleSignInAccount(TEST_ACCOUNT_EMAIL);
        return Task.forResult(signedInAccount);
    }

    /** The test account is granted every scope it asks for. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }
}
