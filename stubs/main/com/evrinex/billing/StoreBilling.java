// Stand-in for the app store's billing service, which can't be had here. It takes no payment:
// every purchase ends unpaid, so it grants nothing.
package com.evrinex.billing;

import android.app.Activity;

public final class StoreBilling {
    /** Told how a purchase ended. */
    public interface Listener {
        void onPurchaseFinished(boolean paid);
    }

    private StoreBilling() {
    }

    /** Starts buying the product; the answer is always unpaid. */
    public static void purchase(Activity activity, String product, final Listener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(false);
            }
        });
    }
}
