package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

/**
 * Stand-in for play-services-auth's GoogleAuthUtil, which GoogleAccountCredential asks for OAuth
 * tokens. There is no Google account service here: the token is made from the account name, and
 * the Drive replacement server accepts it.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Runs on any thread, whereas Play services throws on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        // Only the account signed in through the sign-in stand-in has a grant; once it is signed
        // out (its grant gone, as when it expires) the user must sign in again.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !accountName.equals(account.getEmail())) {
            throw new UserRecoverableAuthException("Sign in again", new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"));
        }
        // The scope is ignored, so every scope gets this same token.
        return "stand-in-token:" + accountName;
    }

    public static void clearToken(Context context, String token) throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        // Tokens are made on request and kept nowhere, so there is nothing to clear.
    }
}
