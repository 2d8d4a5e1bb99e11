// Stand-in for Google Play services' Scope (no registry here serves play-services): only what GDrive calls.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }
}
