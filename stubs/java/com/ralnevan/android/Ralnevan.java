/*
 * Stand-in for the Ralnevan platform SDK's entry class (the SDK and its sign-in service are outside
 * code): it keeps the platform user of this device and tells the game's listener about the login
 * state on the main thread. Its login dialog completes at once and signs in a new platform
 * user; its logout dialog completes at once and signs that user out.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Ralnevan {

    public enum Region { JP }

    public enum ServerMode {
        DEVELOPMENT, PRODUCTION;

        /** 1 is the production server (SakashoSystem refuses it in debug builds); others develop. */
        public static ServerMode fromInt(int mode) {
            return mode == 1 ? PRODUCTION : DEVELOPMENT;
        }
    }

    public interface PlatformListener {
        void onSplashComplete();
        void onLoginRequired();
        void onLoginError(Error error);
        void onLoginComplete(String userId);
        void onLoginCancel();
    }

    public interface OnLogoutComplete {
        void onSuccess();
        void onCancel();
    }

    /** The game's listener: the latest one added. */
    private static PlatformListener listener;

    /** Set by initialize; the login dialog needs it. */
    private static Activity activity;

    private static String userId;

    public static void initialize(Region region, ServerMode serverMode, String clientKey,
            String consumerSecret, String appId, Activity activity) {
        Ralnevan.activity = activity;
    }

    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        Ralnevan.listener = listener;
    }

    /** Tells the listener whether a user is signed in. */
    public static void checkLoginStatus() {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (userId != null) {
                    listener.onLoginComplete(userId);
                } else {
                    listener.onLoginRequired();
                }
            }
        });
    }

    /** Signs in a new platform user, as a user who completes the dialog would. */
    public static void showLoginDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (activity == null) {
                    listener.onLoginError(new Error("Ralnevan is not initialized"));
                    return;
                }
                userId = UUID.randomUUID().toString();
                listener.onLoginComplete(userId);
            }
        });
    }

    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        post(new Runnable() {
            @Override
            public void run() {
                userId = null;
                onComplete.onSuccess();
            }
        });
    }

    public static void hideSplashScreen() {
    }

    /** The signed-in platform user, or null (read by Auth). */
    public static String signedInUser() {
        return userId;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
