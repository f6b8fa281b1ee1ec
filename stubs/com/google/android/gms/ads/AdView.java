/*
 * Stand-in for the ad SDK's AdView (an ad service cannot be had here): a plain placeholder that
 * shows the keywords of the last request it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads an ad for the request: here, the placeholder text "Ad: " and the keywords.
     */
    public void loadAd(AdRequest request) {
        setText("Ad: " + String.join(", ", request.getKeywords()));
    }
}
