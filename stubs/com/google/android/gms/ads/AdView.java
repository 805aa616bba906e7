// Stand-in for Google Mobile Ads' AdView (not served here): a banner view in which no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Only logs, where the library's loadAd requests an ad.
		Log.i("AdView", "no ad in this build");
	}
}
