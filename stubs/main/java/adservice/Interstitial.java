// Stand-in for the ad network's interstitial ad, which is not rebuilt here: show() only logs that an
// ad would show. Compiled with the main sources.
package adservice;

import android.content.Context;
import android.util.Log;

/**
 * plain stand-in for a full-screen ad
 */
public class Interstitial {
    private static final String TAG = Interstitial.class.getSimpleName();

    private Context context = null;

    /**
     * Constructor
     *
     * @param context context that would show the ad
     */
    public Interstitial(final Context context) {
        this.context = context;
    }

    /**
     * log that an ad would show now
     */
    public void show() {
        Log.i(TAG, "an interstitial ad would show now in " + context.getClass().getSimpleName());
    }
}
