/*
 * Sets up process-wide services when the app starts. It records itself as the shared instance,
 * puts LeanCloud's caches under the app's files folder, connects LeanCloud and starts Umeng under
 * the manifest channel. The config fields start off or zero until they are written, and
 * splashAdConfig builds a new map from the two splash weights on every read, always with csj
 * before gdt.
 */
package com.gl.doutu.service

import android.app.Application
import cn.leancloud.cache.InMemorySetting
import cn.leancloud.core.AppConfiguration
import cn.leancloud.core.LeanCloud
import com.gl.doutu.R
import com.gl.doutu.utils.MobileOS
import com.umeng.commonsdk.UMConfigure

class DouApplication : Application() {

    // Remote config from the LeanCloud Channel row, written by SplashADActivity.
    var isShowAds = false
    var isLiumang = false
    var isShowXianYu = false
    var adBannerCsj = 0
    var adBannerGdt = 0
    var adSplashCsj = 0
    var adSplashGdt = 0
    var adRewardCsj = 0
    var adRewardGdt = 0

    /** Splash ad providers and their weights, as AdHelperSplash.show takes them. */
    val splashAdConfig: Map<String, Int>
        get() = linkedMapOf("csj" to adSplashCsj, "gdt" to adSplashGdt)

    override fun onCreate() {
        super.onCreate()
        // Set first, because SharedPrefUtils reaches the preferences through this instance;
        // reading the lateinit before onCreate throws.
        instance = this

        // LeanCloud keeps its caches in the app's own folder.
        val dir = "$filesDir/leancloud/"
        AppConfiguration.configCacheSettings(dir + "persist", dir + "data", dir + "file",
                dir + "query", dir + "command", dir + "stats", InMemorySetting())
        LeanCloud.initialize(getString(R.string.leancloud_app_id), getString(R.string.leancloud_app_key),
                getString(R.string.leancloud_server_url))

        val umengKey = getString(R.string.umeng_app_key)
        val channel = MobileOS.getChannelName(this)
        UMConfigure.preInit(this, umengKey, channel)
        UMConfigure.init(this, umengKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    companion object {
        lateinit var instance: DouApplication
    }
}
