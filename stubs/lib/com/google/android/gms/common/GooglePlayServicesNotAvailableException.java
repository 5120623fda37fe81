// Stand-in for Google Play services: thrown when the services are missing; see README.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
