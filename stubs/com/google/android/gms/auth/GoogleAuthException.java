package com.google.android.gms.auth;

/**
 * Stand-in for play-services-auth's GoogleAuthException (GoogleAccountCredential names it).
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
