// Stand-in for Google Play services: thrown when the services need repair; see README.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
