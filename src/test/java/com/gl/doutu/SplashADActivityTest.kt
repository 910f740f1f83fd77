package com.gl.doutu

import android.Manifest.permission.READ_PHONE_STATE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.gl.doutu.activity.ui.WebActivity
import com.gl.doutu.main.HomeActivity
import com.gl.doutu.service.DouApplication
import com.gl.doutu.utils.SharedPrefUtils
import com.mob.MobSDK
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.LeanCloudServer
import java.net.URI
import java.time.Duration

/** Idles the main looper, [step] ms of clock at a time, until [done] holds: the config query answers from the IO thread. */
fun idleUntil(step: Long = 0, done: () -> Boolean) {
    // 500 rounds with a 20 ms sleep each give the other thread about ten seconds of real time
    // before the timeout.
    repeat(500) {
        if (done()) return
        // With step 0 this only runs tasks already due; a step of 100 also moves the clock, so
        // delayed posts such as the 1500 ms home timer can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        // The real sleep gives the background thread time to deliver its answer; idling alone does
        // not wait for that thread.
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class SplashADActivityTest {

    /**
     * Robolectric builds a fresh application for each test, so every config field starts at its
     * default.
     */
    private val app = RuntimeEnvironment.getApplication() as DouApplication
    /**
     * JUnit makes one instance per test, so each test gets a new server; stopServer frees the port
     * for the next one.
     */
    private val server = LeanCloudServer(URI(app.getString(R.string.leancloud_server_url)).port).start()
    /**
     * The order here is the order the splash requests them, which
     * grantedPermissionsLoadTheConfigOnce checks.
     */
    private val permissions = arrayOf(READ_PHONE_STATE, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

    @After
    fun stopServer() = server.stop()

    /** Launches the splash as installed with [versionCode]; Channel.json has rows for versions 1 (ads), 2 (none), 3 (GDT only). */
    private fun launch(versionCode: Long = 1, agreed: Boolean = true, granted: Boolean = true): ActivityController<SplashADActivity> {
        // The splash reads this version when it queries Channel rows; with 4 no row qualifies and
        // the config keeps its defaults.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = versionCode
        // Written before the activity exists, so the protocol dialog appears only when agreed is
        // false.
        SharedPrefUtils.putBoolean("isAgreeUserProtocol", agreed)
        // When nothing is granted, the splash must ask for the permissions itself, which the
        // permission tests rely on.
        if (granted) shadowOf(app).grantPermissions(*permissions)
        return Robolectric.buildActivity(SplashADActivity::class.java).setup()
    }

    /**
     * The order matches the expected lists in the tests below.
     */
    private fun config() = with(app) {
        listOf(isShowAds, isLiumang, isShowXianYu, adBannerCsj, adBannerGdt, adSplashCsj, adSplashGdt, adRewardCsj, adRewardGdt)
    }

    private fun assertWentHome(splash: SplashADActivity) {
        // nextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts; peekNextStartedActivity leaves it in place.
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals(R.anim.zoom_in_exit, shadowOf(splash).pendingTransitionExitAnimationResourceId)
        assertTrue(splash.isFinishing)
        assertEquals("斗图", Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().title)
    }

    @Test
    fun launcherOpensSplashWithItsPlaceholder() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashADActivity::class.java.name, intent.component!!.className)
        val splash = Robolectric.buildActivity(SplashADActivity::class.java, intent).setup().get()
        // The container and the placeholder image exist before any config arrives.
        assertTrue(splash.findViewById<View>(R.id.splash_container) is ViewGroup)
        assertTrue(splash.findViewById<ImageView>(R.id.splash_holder)!!.drawable != null)
    }

    @Test
    fun protocolLinksOpenTheirPages() {
        val splash = launch(agreed = false).get()
        val text = (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as TextView).text as Spanned
        // Each name is wrapped in 《》, and its span must cover exactly that: for 用户协议 starting at
        // index s, the span ends at s + 4 + 2 = s + 6.
        for ((name, page) in listOf("用户协议" to "user", "隐私政策" to "privacy")) {
            val start = text.indexOf("《$name》")
            val span = text.getSpans(start, start, ClickableSpan::class.java).single()
            assertEquals(start + name.length + 2, text.getSpanEnd(span))
            span.onClick(View(splash))
            val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            assertEquals(name, web.supportActionBar!!.title)
            val view = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // The page key picks the file, so "user" gives user_protocol.html.
            assertEquals("https://docs.example/${page}_protocol.html", shadowOf(view).lastLoadedUrl)
        }
    }

    @Test
    fun cancelClosesWithoutAgreeing() {
        val splash = launch(agreed = false).get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        // Finishing may be posted, so the looper runs until it shows.
        idleUntil { splash.isFinishing }
        assertFalse(SharedPrefUtils.getBoolean("isAgreeUserProtocol"))
    }

    @Test
    fun agreeSavesTheGrantAndChecksPermissions() {
        val splash = launch(agreed = false, granted = false).get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        // With nothing granted, agreeing must lead to the permission request.
        idleUntil { shadowOf(splash).lastRequestedPermission != null }
        assertTrue(MobSDK.isPolicyGranted && SharedPrefUtils.getBoolean("isAgreeUserProtocol"))
        // The tests below pass the same request code back to onRequestPermissionsResult.
        assertEquals(1024, shadowOf(splash).lastRequestedPermission.requestCode)
    }

    @Test
    fun grantedPermissionsLoadTheConfigOnce() {
        val splash = launch(versionCode = 2, granted = false).get()
        assertEquals(permissions.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(splash).nextStartedActivity // the system's permission dialog
        // The result arrives twice; the later checks prove the config load and the home start
        // still happen once.
        splash.onRequestPermissionsResult(1024, permissions, IntArray(3))
        splash.onRequestPermissionsResult(1024, permissions, IntArray(3))
        // Version 2 shows no ad, so the clock must move past the 1500 ms home timer.
        idleUntil(100) { shadowOf(splash).peekNextStartedActivity() != null }
        // Three more seconds would let a second timer fire; the null check below shows none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertWentHome(splash)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun deniedPermissionOpensAppSettingsAndCloses() {
        val splash = launch(granted = false).get()
        shadowOf(splash).nextStartedActivity
        // A single denied entry, here the middle one, is enough to fail.
        splash.onRequestPermissionsResult(1024, permissions, intArrayOf(0, PERMISSION_DENIED, 0))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少必要的权限"))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.gl.doutu", intent.dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun matchingChannelRowBecomesTheConfig() {
        launch()
        // The value 4 comes only from the version 1 row, so it shows the row has been copied in.
        idleUntil { app.adRewardGdt == 4 }
        assertEquals(listOf(true, false, true, 3, 1, 2, 1, 1, 4), config())
        // The weights come from adSplashCsj 2 and adSplashGdt 1 in the list above.
        assertEquals(mapOf("csj" to 2, "gdt" to 1), app.splashAdConfig)
    }

    @Test
    fun rowsOfOtherChannelsOrOlderVersionsAreNotTaken() {
        val splash = launch(versionCode = 4).get()
        idleUntil(100) { shadowOf(splash).peekNextStartedActivity() != null }
        // Nothing was taken, yet the splash still goes home through the no-ad timer.
        assertEquals(listOf(false, false, false, 0, 0, 0, 0, 0, 0), config())
        assertWentHome(splash)
    }

    @Test
    fun unreachableServerTurnsEverythingOn() {
        // With the query failing, the splash falls back to every flag on and every weight 1.
        server.stop()
        launch()
        idleUntil { app.isShowAds }
        assertEquals(listOf(true, true, true, 1, 1, 1, 1, 1, 1), config())
    }

    @Test
    fun withoutAdsHomeOpensAfter1500ms() {
        val splash = launch(versionCode = 2).get()
        // The version 2 row sets isLiumang, so it marks the config as applied.
        idleUntil { app.isLiumang }
        // 1499 ms leaves the home start pending; the last 1 ms reaches 1500 exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertWentHome(splash)
    }

    @Test
    fun loadedAdHidesThePlaceholderAndSkipGoesHome() {
        val splash = launch().get()
        val container = splash.findViewById<ViewGroup>(R.id.splash_container)
        idleUntil { container.childCount == 2 }
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.splash_holder).visibility)
        // Child 1 is the skip view; tapping it dismisses the ad at once.
        container.getChildAt(1).performClick()
        assertWentHome(splash)
    }

    @Test
    fun adDismissedWhilePausedGoesHomeOnResume() {
        val controller = launch()
        idleUntil { controller.get().findViewById<ViewGroup>(R.id.splash_container).childCount == 2 }
        controller.pause()
        // The 3 s countdown dismisses the ad during the pause, but the home start waits for
        // resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
        controller.resume()
        assertWentHome(controller.get())
    }

    @Test
    fun allProvidersFailingGoesHomeAtOnce() {
        val splash = launch(versionCode = 3).get()
        // Version 3 offers only GDT, which fails, so home opens without any clock advance.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertWentHome(splash)
    }

    @Test
    fun backKeyIsConsumed() {
        val splash = launch(agreed = false).get()
        // A full press, down and then up, still leaves the splash open.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) splash.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertFalse(splash.isFinishing)
    }
}
