/*
 * Stand-in for Google Play services' ConnectionResult (the Play services library is not served):
 * the result code that means Play services are present and usable.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
