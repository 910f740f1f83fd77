// Stand-in for TogetherAd's splash helper: picks providers by weight; only the CSJ stand-in can show an ad here.
package com.ifmvo.togetherad.core.helper

import android.app.Activity
import android.view.ViewGroup
import com.ifmvo.togetherad.core.listener.SplashListener
import com.ifmvo.togetherad.csj.provider.CsjProvider
import kotlin.random.Random

/**
 * Draws providers at random by weight until one shows; only "csj" can here, while TogetherAd uses
 * each registered provider.
 */
object AdHelperSplash {

    fun show(activity: Activity, alias: String, ratioMap: Map<String, Int>, container: ViewGroup, listener: SplashListener) {
        val left = ratioMap.filterValues { it > 0 }.toMutableMap()
        while (left.isNotEmpty()) {
            var pick = Random.nextInt(left.values.sum())
            val providerType = left.keys.first { pick -= left.getValue(it); pick < 0 }
            left.remove(providerType)
            listener.onAdStartRequest(providerType)
            if (providerType == "csj") {
                return CsjProvider.Splash.show(container, listener)
            }
            listener.onAdFailed(providerType, "no $providerType SDK for $alias")
        }
        listener.onAdFailedAll("no provider left for $alias")
    }
}
