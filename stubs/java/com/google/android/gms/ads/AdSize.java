// Stand-in for Google Mobile Ads (old play-services-ads API, not served): banner size (screen width, automatic height).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
