// Stand-in for the mediation SDK's reasons of a failed ad request.
package com.fyber.fairbid.ads;

public enum RequestFailure {
    NO_FILL,
    NETWORK_ERROR,
    INTERNAL,
    UNAVAILABLE,
    ADAPTER_NOT_STARTED,
    UNKNOWN
}
