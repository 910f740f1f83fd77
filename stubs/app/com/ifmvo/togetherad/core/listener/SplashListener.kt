// Stand-in for TogetherAd's splash callbacks (an ad service that no registry serves).
package com.ifmvo.togetherad.core.listener

interface SplashListener {
    fun onAdStartRequest(providerType: String)
    fun onAdLoaded(providerType: String)
    fun onAdClicked(providerType: String)
    fun onAdExposure(providerType: String)
    fun onAdFailed(providerType: String, failedMsg: String?)
    fun onAdFailedAll(failedMsg: String?)
    fun onAdDismissed(providerType: String)
}
