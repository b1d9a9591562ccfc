/*
 * Stand-in for the youth Banner library's click listener (the library is not served): the tapped
 * image's position, counted from 1.
 */
package com.youth.banner.listener;

public interface OnBannerClickListener {
    void OnBannerClick(int position);
}
