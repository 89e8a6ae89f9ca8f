// Stand-in for Google Play services, which no registry here serves: only what the app calls.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
