// Stand-in for the Google Mobile Ads SDK's banner: a view that shows nothing; there is no ad
// service here, so every load tells the listener that it failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * The failure is reported at once, inside loadAd; the SDK loads later and throws if the ad
	 * size or ad unit ID was never set.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
