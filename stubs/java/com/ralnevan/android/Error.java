/*
 * Stand-in for the Ralnevan platform SDK's error (the SDK is outside code): the reason a platform
 * step failed, passed on to the game as text.
 */
package com.ralnevan.android;

public class Error {

    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
