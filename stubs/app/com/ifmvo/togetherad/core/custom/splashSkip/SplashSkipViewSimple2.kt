// Stand-in for TogetherAd's custom skip button: a plain "跳过" label.
package com.ifmvo.togetherad.core.custom.splashSkip

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

class SplashSkipViewSimple2 {

    fun onCreateSkipView(context: Context): View = TextView(context).apply {
        text = "跳过"
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        setPadding(32, 16, 32, 16)
    }
}
