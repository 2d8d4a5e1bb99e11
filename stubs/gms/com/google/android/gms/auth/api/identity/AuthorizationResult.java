// Stand-in for Google Play services' AuthorizationResult: a granted token, or the consent step.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String token;
    private final PendingIntent consent;

    AuthorizationResult(String token, PendingIntent consent) {
        this.token = token;
        this.consent = consent;
    }

    public boolean hasResolution() { return consent != null; }

    public PendingIntent getPendingIntent() { return consent; }

    public String getAccessToken() { return token; }
}
