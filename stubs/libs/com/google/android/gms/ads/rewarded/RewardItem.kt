// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// the reward of a watched rewarded ad.
package com.google.android.gms.ads.rewarded

interface RewardItem
