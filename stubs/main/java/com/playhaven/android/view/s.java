/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. How the content was dismissed.
 */
package com.playhaven.android.view;

public enum s {
    BackButton
}
