/*
 * Stand-in for the Ralnevan platform SDK's authorization (the sign-in service is outside code): it
 * authorizes a temporary credential of the game server for the signed-in platform user and hands
 * back the verifier "<user id>:<temporary credential>", which the game server stand-in checks.
 */
package com.ralnevan.android.social.common;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

public class Auth {

    public interface OnAuthorizeTokenComplete {
        void onSuccess(String token);
        void onError(Error error);
    }

    public static void authorizeToken(final String temporaryCredential,
            final OnAuthorizeTokenComplete onComplete) {
        final String user = Ralnevan.signedInUser();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    onComplete.onError(new Error("No user is signed in"));
                } else {
                    onComplete.onSuccess(user + ":" + temporaryCredential);
                }
            }
        });
    }
}
