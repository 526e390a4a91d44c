/*
 * Sets up the app's only screen. onCreate makes an Interstitial tied to this activity and adds a
 * DownloaderFragment to the content view. showAd shows the ad through that Interstitial, so it
 * relies on onCreate having run first.
 */
package com.garteren.keekdownloader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import adservice.Interstitial;

/**
 * main activity: shows DownloaderFragment and the ads.
 */
public class KeekDownloaderActivity extends FragmentActivity {
    private Interstitial interstitial = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = new Interstitial(this);
        // A restored activity gets its fragment back from the saved state, so adding it again
        // would put a second DownloaderFragment on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DownloaderFragment())
                    .commit();
        }
    }

    /**
     * show an interstitial ad
     */
    public void showAd() {
        interstitial.show();
    }
}
