// Stand-in for Google Play services' sign-in API (no sign-in server here). Until access is
// granted, authorize() answers with a consent step; the consent screen's answer carries the token
// as the extra TOKEN, which getAuthorizationResultFromIntent() grants and keeps.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public final class Identity {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String TOKEN = "token";

    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity act) {
        return new AuthorizationClient(act);
    }

    public static final class AuthorizationClient {
        private final Activity act;

        AuthorizationClient(Activity act) { this.act = act; }

        private SharedPreferences granted() {
            return act.getSharedPreferences("gms-identity", Context.MODE_PRIVATE);
        }

        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            String token = granted().getString(TOKEN, null);
            if (token != null) return new Task<>(new AuthorizationResult(token, null));
            PendingIntent consent = PendingIntent.getActivity(act, 0, new Intent(ACTION_CONSENT),
                    PendingIntent.FLAG_IMMUTABLE);
            return new Task<>(new AuthorizationResult(null, consent));
        }

        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
            String token = data.getStringExtra(TOKEN);
            if (token == null) throw new IllegalArgumentException("нема токена у одговору");
            granted().edit().putString(TOKEN, token).apply();
            return new AuthorizationResult(token, null);
        }
    }
}
