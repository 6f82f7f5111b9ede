/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The SDK's failure.
 */
package com.playhaven.android;

public class h extends Exception {

    public h(String message) {
        super(message);
    }
}
