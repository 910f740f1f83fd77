package com.gl.doutu

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.ViewGroup
import android.widget.TextView
import com.gl.doutu.service.DouApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.LeanCloudServer
import java.net.URI

/** The app's start in Robolectric, its host: a tap on the launcher icon, with the LeanCloud stand-in serving stubs/server. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = LeanCloudServer(URI(app.getString(R.string.leancloud_server_url)).port).start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashADActivity::class.java, launch).setup().get()
        // A fresh app has no stored agreement, so the protocol dialog is showing.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("${launch.component!!.shortClassName}: ${shadowOf(dialog).title}\n${(shadowOf(dialog).view as TextView).text}\nuser taps 同意")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(splash).lastRequestedPermission != null }
        val asked = shadowOf(splash).lastRequestedPermission.requestedPermissions
        println("asks for ${asked.joinToString()}; user allows them")
        shadowOf(splash).nextStartedActivity // the system's permission dialog
        // Granting in the shadow before the result arrives means the splash's later checks see the
        // permissions.
        shadowOf(app).grantPermissions(*asked)
        // A zero-filled array means every permission is PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(1024, asked, IntArray(asked.size))
        val container = splash.findViewById<ViewGroup>(R.id.splash_container)
        // Waits for either outcome: an ad in the container or a direct home start.
        idleUntil(100) { container.childCount > 0 || shadowOf(splash).peekNextStartedActivity() != null }
        with(DouApplication.instance) { println("config: isShowAds=$isShowAds, splash ad weights $splashAdConfig") }
        if (container.childCount > 0) {
            println("splash ad with a '${(container.getChildAt(1) as TextView).text}' button; user waits")
            // Steps of 100 ms let the ad's 3 s countdown run out.
            idleUntil(100) { shadowOf(splash).peekNextStartedActivity() != null }
        }
        val next = shadowOf(splash).nextStartedActivity
        // Builds whatever activity the intent names rather than assuming the home screen.
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("splash closed: ${splash.isFinishing}; now on ${screen.localClassName}, titled ${screen.title}")
        server.stop()
    }
}
