/*
 * Shows a screen's banner ad. initAds hides the banner first, then showBanner makes it visible and
 * loads a fresh ad request into it, and replaceWithBanner repeats that step.
 */
package app.banner;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quanora.faststras.R;

/**
 * The screens' ad banner, held in the view R.id.adView of their layouts.
 */
public class AdManager {

	public enum AdPlacement {
		MainActivity,
		DetailsActivity
	}

	/**
	 * Hides the banner until showBanner asks for an ad.
	 */
	public static void initAds(Activity activity) {
		View adView = activity.findViewById(R.id.adView);
		if (adView != null)
			adView.setVisibility(View.GONE);
	}

	public static void showBanner(Activity activity, int adViewId) {
		// The cast needs the view found under adViewId to be an AdView; when no view is found, the
		// screen is left without a banner.
		AdView adView = (AdView) activity.findViewById(adViewId);
		if (adView == null)
			return;
		adView.setVisibility(View.VISIBLE);
		adView.loadAd(createAdRequest());
	}

	/**
	 * After a screen change the banner is asked for again, so that it fits the new size.
	 */
	public static void replaceWithBanner(Activity activity, int adViewId, AdPlacement placement) {
		showBanner(activity, adViewId);
	}

	public static AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}
}
