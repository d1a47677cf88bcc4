/*
 * Stand-in for the Ralnevan platform SDK's entry class (the SDK and its sign-in service are outside
 * code): it keeps the platform user of this device and tells the registered listeners about the
 * login state on the main thread. Its login dialog completes at once and signs in a new platform
 * user; its logout dialog completes at once and signs that user out.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Ralnevan {

    public enum Region { JP }

    public enum ServerMode {
        PRODUCTION, SANDBOX, DEVELOPMENT;

        public static ServerMode fromInt(int mode) {
            return mode >= 0 && mode < values().length ? values()[mode] : PRODUCTION;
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

    private static final List<PlatformListener> listeners = new ArrayList<PlatformListener>();

    private static Activity activity;

    private static String userId;

    public static void initialize(Region region, ServerMode serverMode, String clientKey,
            String apiBaseURL, String baseUrl, Activity activity) {
        Ralnevan.activity = activity;
    }

    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        Ralnevan.activity = activity;
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void checkLoginStatus() {
        post(new Runnable() {
            @Override
            public void run() {
                String user = userId;
                for (PlatformListener listener : listeners()) {
                    if (user != null) {
                        listener.onLoginComplete(user);
                    } else {
                        listener.onLoginRequired();
                    }
                }
            }
        });
    }

    public static void showLoginDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    for (PlatformListener listener : listeners()) {
                        listener.onLoginError(new Error("Ralnevan is not initialized"));
                    }
                    return;
                }
                userId = UUID.randomUUID().toString();
                for (PlatformListener listener : listeners()) {
                    listener.onLoginComplete(userId);
                }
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

    private static List<PlatformListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<PlatformListener>(listeners);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
