// Stand-in for TogetherAd's CSJ provider: shows a plain placeholder splash ad with the skip view, no real ad.
package com.ifmvo.togetherad.csj.provider

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ifmvo.togetherad.core.custom.splashSkip.SplashSkipViewSimple2
import com.ifmvo.togetherad.core.listener.SplashListener

class CsjProvider {

    object Splash {
        private var skipView = SplashSkipViewSimple2()
        private var width = 0
        private var height = 0

        fun setCustomSkipView(view: SplashSkipViewSimple2) {
            skipView = view
        }

        fun setImageAcceptedSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        /** Shows the ad; a tap on skip or the end of a 3 s countdown dismisses it once. */
        fun show(container: ViewGroup, listener: SplashListener) {
            var dismissed = false
            val dismiss = {
                if (!dismissed) {
                    dismissed = true
                    listener.onAdDismissed("csj")
                }
            }
            container.addView(View(container.context).apply {
                setBackgroundColor(Color.rgb(63, 81, 181))
                setOnClickListener { listener.onAdClicked("csj") }
            }, FrameLayout.LayoutParams(width, height))
            container.addView(skipView.onCreateSkipView(container.context).apply { setOnClickListener { dismiss() } },
                    FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
            listener.onAdLoaded("csj")
            listener.onAdExposure("csj")
            container.postDelayed(dismiss, 3000)
        }
    }
}
