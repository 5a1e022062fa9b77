// Stand-in for Crashlytics, which is not served here: the crash-reporting kit handed to
// Fabric.with. Nothing is reported from here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
