/*
 * Runs the app's launch screen: it gets consent to the user agreement and privacy policy, checks
 * runtime permissions, loads per-channel settings from a cloud query into the application object,
 * and then shows a splash ad or opens the home screen. Control runs from onCreate through
 * showProtocolDialog or requestData, then checkAndRequestPermission or getData, then showAds, then
 * initTogetherAd, and ends in next. The canJump flag, shared by next, onPause and onResume, holds
 * the move to the home screen until the activity is in the foreground. The inProcess flag stops
 * getData from starting a second query while one is still running.
 */
package com.gl.doutu

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.leancloud.LCObject
import cn.leancloud.LCQuery
import com.gl.doutu.activity.ui.WebActivity
import com.gl.doutu.main.HomeActivity
import com.gl.doutu.service.DouApplication
import com.gl.doutu.utils.MobileOS
import com.gl.doutu.utils.SharedPrefUtils
import com.ifmvo.togetherad.core.custom.splashSkip.SplashSkipViewSimple2
import com.ifmvo.togetherad.core.helper.AdHelperSplash
import com.ifmvo.togetherad.core.listener.SplashListener
import com.ifmvo.togetherad.core.utils.ScreenUtil
import com.ifmvo.togetherad.core.utils.dp
import com.ifmvo.togetherad.csj.provider.CsjProvider
import com.mob.MobSDK
import com.umeng.analytics.MobclickAgent
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SplashADActivity : AppCompatActivity() {

    /**
     * Host view for the splash ad; initTogetherAd passes it with !!, so it must be set in onCreate
     * before any ad is requested.
     */
    private var container: ViewGroup? = null
    /**
     * Placeholder image that stays visible until an ad has loaded.
     */
    private var splashHolder: ImageView? = null

    /**
     * True while a config query is running; it is set and cleared under mLock and checked at the
     * start of getData.
     */
    private var inProcess = false

    private val mLock = Any()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)

        container = this.findViewById(R.id.splash_container)
        splashHolder = this.findViewById(R.id.splash_holder)

        // Only the dialog's agree button writes this flag, so after one agreement later launches
        // skip the dialog.
        if (SharedPrefUtils.getBoolean("isAgreeUserProtocol")) {
            requestData()
        } else {
            showProtocolDialog()
        }
    }


    /**
     * Before Android M, permissions are granted at install time, so config is loaded straight
     * away.
     */
    private fun requestData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission()
        } else {
            getData()
        }
    }

    /**
     * Builds a dialog whose message holds two tappable spans, one for each document, plus cancel
     * and agree buttons.
     */
    private fun showProtocolDialog() {
        val spannableString = SpannableString(
                "欢迎使用本App，为了更好的保护您的隐私和个人信息安全，我们根据国家法律规定拟定了《用户协议》和《隐私政策》，请使用前仔细阅读并同意"
        )
        // 用户协议
        spannableString.setSpan(object : ClickableSpan() {
            // The span set below covers the character range 41 to 47 (end exclusive) of the
            // message; tapping it opens the user agreement in WebActivity.
            override fun onClick(widget: View) {
                WebActivity.startActivity(this@SplashADActivity,
                        "https://docs.example/user_protocol.html",
                        "用户协议")
            }
        }, 41, 47, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 隐私政策
        spannableString.setSpan(object : ClickableSpan() {
            // Same pattern for the range 48 to 54, which opens the privacy policy page.
            override fun onClick(widget: View) {
                WebActivity.startActivity(this@SplashADActivity,
                        "https://docs.example/privacy_protocol.html",
                        "隐私政策")
            }
        }, 48, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A custom TextView is used instead of a plain dialog message so that the spans can
        // receive taps.
        val textView =
                TextView(this@SplashADActivity).apply {
                    setTextColor(resources.getColor(R.color.v1_color1))
                    textSize = 16f
                    setPadding(48, 30, 48, 30) // 设置 TextView 的内边距
                    movementMethod = LinkMovementMethod.getInstance() // 必须设置，否则链接不可点击
                    text = spannableString
                }

        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // the user must press one of the two buttons.
        val dialogBuilder = AlertDialog.Builder(this@SplashADActivity)
                .setTitle("用户协议隐私政策提示")
                .setView(textView)
                .setNegativeButton("取消") { _, _ ->
                    MobclickAgent.onEvent(this@SplashADActivity, "dialog_protocol_quxiao")
                    finish() // close activity
                }
                .setPositiveButton("同意") { _, _ ->
                    MobSDK.submitPolicyGrantResult(true, null)
                    // The flag is saved before requestData runs, so a later permission denial does
                    // not make the dialog show again on the next launch.
                    SharedPrefUtils.putBoolean("isAgreeUserProtocol", true)
                    MobclickAgent.onEvent(this@SplashADActivity, "dialog_protocol_agree")
                    // Agreeing goes on to the permission check, then to loading config.
                    requestData()
                }
                .setCancelable(false)
        dialogBuilder.create().show()
    }

    /**
     * Queries the cloud backend for this build's settings, stores them on DouApplication, and then
     * calls showAds from either the success or the failure path.
     */
    private fun getData() {
        // A second call made while a query is running returns here, so only one query is in flight
        // at a time.
        if (inProcess) {
            return
        }
        synchronized(mLock) {
            inProcess = true
        }

        // Selects Channel rows whose channel_name matches this install's channel and whose
        // versionCode is at least the installed one; for example, installed code 12 matches rows
        // with 12, 13 and higher.
        val query: LCQuery<LCObject> = LCQuery("Channel")
        query.whereEqualTo("channel_name", MobileOS.getChannelName(applicationContext))
        query.whereGreaterThanOrEqualTo("versionCode", MobileOS.getVersionCode(applicationContext))
        Log.d("SplashAD", "getData()>>>>>>>>  channel_name = ${MobileOS.getChannelName(applicationContext)}")
        Log.d("SplashAD", "getData()>>>>>>>>  versionCode = ${MobileOS.getVersionCode(applicationContext)}")
        // The query runs on an IO thread and its results come back on the main thread, so the
        // callbacks can touch views and start activities.
        query.firstInBackground
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LCObject> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    // Copies the row's ad flags and per-network priorities into the application
                    // object; showAds reads isShowAds once onComplete runs.
                    override fun onNext(avObject: LCObject) {
                        DouApplication.instance.isShowAds = avObject.getBoolean("isShowAds")
                        DouApplication.instance.isLiumang = avObject.getBoolean("isLiumang")
                        DouApplication.instance.isShowXianYu = avObject.getBoolean("isShowXianYu")
                        DouApplication.instance.adBannerCsj = avObject.getInt("ad_banner_csj")
                        DouApplication.instance.adBannerGdt = avObject.getInt("ad_banner_gdt")
                        DouApplication.instance.adSplashCsj = avObject.getInt("ad_splash_csj")
                        DouApplication.instance.adSplashGdt = avObject.getInt("ad_splash_gdt")
                        DouApplication.instance.adRewardCsj = avObject.getInt("ad_reward_csj")
                        DouApplication.instance.adRewardGdt = avObject.getInt("ad_reward_gdt")

                        Log.d("SplashAD", "onNext()>>>>>>>>  DouApplication.instance.isShowAds = ${DouApplication.instance.isShowAds}")
                    }

                    // On any query failure, every flag is turned on and every priority is set to
                    // 1, so launch still goes on to showAds without server settings.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        synchronized(mLock) {
                            inProcess = false
                        }
                        DouApplication.instance.isShowAds = true
                        DouApplication.instance.isShowXianYu = true
                        DouApplication.instance.isLiumang = true
                        // 优先级都设为1
                        DouApplication.instance.adSplashCsj = 1
                        DouApplication.instance.adSplashGdt = 1
                        DouApplication.instance.adBannerCsj = 1
                        DouApplication.instance.adBannerGdt = 1
                        DouApplication.instance.adRewardCsj = 1
                        DouApplication.instance.adRewardGdt = 1
                        showAds()
                        Log.d("SplashAD", "onError()>>>>>>>>  DouApplication.instance.isShowAds = ${DouApplication.instance.isShowAds}")
                    }

                    // Clears the in-process guard and goes on to the ad step; this path follows
                    // onNext.
                    override fun onComplete() {
                        synchronized(mLock) {
                            inProcess = false
                        }
                        showAds()
                        Log.d("SplashAD", "onComplete()>>>>>>>>  DouApplication.instance.isShowAds = ${DouApplication.instance.isShowAds}")
                    }
                })

    }

    /**
     * If ads are enabled the splash ad is requested; otherwise the home screen opens after a fixed
     * delay.
     */
    private fun showAds() {
        if (DouApplication.instance.isShowAds) {
            initTogetherAd()

        } else {
            // Waits 1500 ms on the main thread so the splash stays visible briefly before
            // HomeActivity starts.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    startActivity(Intent(this@SplashADActivity, HomeActivity::class.java))
                    this@SplashADActivity.overridePendingTransition(R.anim.hold, R.anim.zoom_in_exit)
                    this@SplashADActivity.finish()
                }
            }, 1500)
        }
    }


    /**
     * True when the activity is in the foreground, or when an ad was dismissed while the activity
     * was paused; next uses it to decide whether to jump now or later.
     */
    var canJump = false

    /**
     * Sets up a custom skip button and an image size of full screen width by screen height minus
     * 100 dp, then shows the "ad_splash" placement inside container using the config held on the
     * application object.
     */
    private fun initTogetherAd() {
        // 自定义跳过按钮标识配置
        CsjProvider.Splash.setCustomSkipView(SplashSkipViewSimple2())

        // 设置屏幕尺寸
        CsjProvider.Splash.setImageAcceptedSize(ScreenUtil.getDisplayMetricsWidth(this), ScreenUtil.getDisplayMetricsHeight(this) - 100f.dp.toInt())

        val adConfig = DouApplication.instance.splashAdConfig

        AdHelperSplash.show(this,
                // 广告位
                "ad_splash",
                adConfig,
                container!!,
                object : SplashListener {

                    override fun onAdStartRequest(providerType: String) {
                        MobclickAgent.onEvent(applicationContext, "${providerType}_ad_splash_req")
                    }
                    /**[providerType] 的广告 onAdLoaded，广告数据下载到本地成功 也就是准备展示*/
                    override fun onAdLoaded(providerType: String) {
                        MobclickAgent.onEvent(applicationContext, "${providerType}_ad_splash_loaded")
                        // Hides the placeholder once an ad is ready, so the ad shows instead of
                        // the holder image.
                        splashHolder?.visibility = View.INVISIBLE
                    }

                    /**[providerType] 的广告 onAdClicked，广告被点击 */
                    override fun onAdClicked(providerType: String) {
                        MobclickAgent.onEvent(applicationContext, "${providerType}_ad_splash_clicked")
                    }

                    /**[providerType] 的广告 onAdExposure，广告开始展示（不一定是可见状态，应该是开始有展示的可能性，比如刚渲染完） */
                    override fun onAdExposure(providerType: String) {
                        MobclickAgent.onEvent(applicationContext, "${providerType}_ad_splash_exposure")
                    }

                    /**[providerType] 的广告 onAdFailed，广告怎么失败了 */
                    override fun onAdFailed(providerType: String, failedMsg: String?) {
                        // Each per-network failure is reported with its network and message; the
                        // helper keeps going, and onAdFailedAll runs only when every network has
                        // failed.
                        val map = mutableMapOf<String, Any?>()
                        map["ad_channel"] = providerType
                        map["msg"] = failedMsg
                        MobclickAgent.onEventObject(applicationContext, "ad_splash_fail", map)
                    }

                    /** 各个渠道的广告都失败了 */
                    override fun onAdFailedAll(failedMsg: String?) {
                        MobclickAgent.onEvent(applicationContext, "ad_splash_all_failed")
                        // When all networks have failed, this goes home at once without checking
                        // canJump.
                        startActivity(Intent(this@SplashADActivity, HomeActivity::class.java))
                        this@SplashADActivity.overridePendingTransition(R.anim.hold, R.anim.zoom_in_exit)
                        this@SplashADActivity.finish()
                    }

                    /** 用户点击了跳过或者结束了广告循环，都会触发，所以一般用于跳转操作 */
                    override fun onAdDismissed(providerType: String) {
                        // Both a skip and the natural end of the ad arrive here.
                        next()
                    }
                })
    }

    /**
     * Jumps home if the activity is in the foreground; otherwise it sets canJump so that the next
     * onResume does the jump. For example, if the user taps the ad and leaves, dismissal happens
     * while paused, canJump becomes true, and returning triggers next again.
     */
    private fun next() {
        if (canJump) {
            this@SplashADActivity.run {
                startActivity(Intent(this, HomeActivity::class.java))
                overridePendingTransition(R.anim.hold, R.anim.zoom_in_exit)
                finish()
            }
        } else {
            canJump = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes a dismissal that happens while paused be deferred rather than
        // start an activity from the background.
        canJump = false
    }

    override fun onResume() {
        super.onResume()
        // True here only if next ran while the activity was paused, so the pending jump is done
        // now; afterwards the flag is set because the activity is visible.
        if (canJump) {
            next()
        }
        canJump = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming back and home keys stops the user from leaving the splash with these keys
        // while it is running.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * 检查是否已经授予权限
     */
    private fun checkAndRequestPermission() {
        // Collects only the permissions not yet granted, so the system prompt lists just those.
        val requestPermissionList: MutableList<String> = ArrayList()

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { // 读取手机状态权限
            requestPermissionList.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 外部存储读写权限
            requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 外部存储读权限
            requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // If nothing is missing, config loads at once; otherwise the flow goes on in
        // onRequestPermissionsResult under request code 1024.
        if (requestPermissionList.size == 0) { // 已经没有需要申请的权限
            getData()
        } else { // 申请需要的权限
            requestPermissions(requestPermissionList.toTypedArray(), 1024)
        }
    }

    /**
     * Returns false on the first denied entry; an empty array returns true.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Config loads only when the result matches request code 1024 and nothing was denied; an
        // empty grantResults array counts as granted.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            getData()

        } else { // 权限被拒绝
            // Any other request code or any denial lands here: a toast is shown, the app's system
            // settings page opens, and the splash closes without loading config.
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show()

            // 帮跳转到该应用的设置界面，让用户手动授权
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            this.finish()
        }
    }

}
