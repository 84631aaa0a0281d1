/*
 * Stand-in for Google Mobile Ads' native ad type (com.google.android.gms.ads.formats), written
 * for this app, which only keeps an always-empty list of them: no native ad is ever served.
 */
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd
