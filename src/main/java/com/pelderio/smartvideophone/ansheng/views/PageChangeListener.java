/*
 * Callback that HK_ScrollLayout invokes with the index of each page it selects.
 */
package com.pelderio.smartvideophone.ansheng.views;

public interface PageChangeListener {
    public void onPageSelected(int which);
}
