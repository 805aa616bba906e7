// Stand-in for Google Mobile Ads' AdListener (not served here): the stand-in ads never call it.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdOpened() {
	}
}
