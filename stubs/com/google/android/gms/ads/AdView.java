/*
 * Banner stub: loadAd only stores the request, where the real AdView fetches and shows an ad; the
 * tests read request to check that loading happened.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner, an ad service that is not rebuilt here. It keeps
 * the request it is asked to load and shows no ad.
 */
public class AdView extends View {
    public AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
