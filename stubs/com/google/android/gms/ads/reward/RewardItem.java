/*
 * Stand-in for Google Mobile Ads' reward of a completed video.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
