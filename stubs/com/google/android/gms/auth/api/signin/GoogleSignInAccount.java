package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for play-services-auth's signed-in account: an e-mail and its Google account.
 */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Set even without requestEmail, unlike Play services.
     */
    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
