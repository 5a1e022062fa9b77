// Stand-in for Google Play services' Api, which is not served here: the token passed to
// GoogleApiClient.Builder.addApi. The stand-in client serves every API, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
