// Stand-in for Google Mobile Ads (old play-services-ads API, not served): an ad request; no ad server answers, so every request gets "no fill".
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
