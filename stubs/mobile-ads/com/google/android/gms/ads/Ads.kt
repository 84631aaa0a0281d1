/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: no ad
 * service is reached and no ad is ever served. AdView is an empty view usable in layouts, and an
 * InterstitialAd never reports loaded, so show() is never reached and does nothing.
 */
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val FULL_BANNER = AdSize(468, 60)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean get() = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}

/** Only named as a field type by the app; nothing builds one. */
class AdLoader private constructor()
