/* Stand-in for the consent SDK's entry point (the consent service can't be had here): no form to show. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // Calls back synchronously with null, the SDK's no-error value.
        listener.onConsentFormDismissed(null);
    }
}
