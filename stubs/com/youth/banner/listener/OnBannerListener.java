// Stand-in for the youth5201314 "banner" 1.4 library, which no registry serves: the click callback.
package com.youth.banner.listener;

public interface OnBannerListener {
	void OnBannerClick(int position);
}
