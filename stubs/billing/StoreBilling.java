package billing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app store's billing service. No store is reached and no purchase is made: it
 * answers unpaid, unless a test's own setPaysForTest(true) sets it to pay.
 */
public class StoreBilling {
    private static boolean paysForTest;

    public static void setPaysForTest(boolean pays) {
        paysForTest = pays;
    }

    /** Buys productId; true only when the purchase was paid. */
    public static boolean purchase(Context context, String productId) {
        Log.i("StoreBilling", "purchase " + productId + (paysForTest ? ": paid (test)" : ": not paid"));
        return paysForTest;
    }
}
