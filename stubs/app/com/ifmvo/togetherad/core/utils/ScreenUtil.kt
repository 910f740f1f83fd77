// Stand-in for TogetherAd's screen helpers (an ad service that no registry serves).
package com.ifmvo.togetherad.core.utils

import android.content.Context
import android.content.res.Resources

object ScreenUtil {
    fun getDisplayMetricsWidth(context: Context) = context.resources.displayMetrics.widthPixels
    fun getDisplayMetricsHeight(context: Context) = context.resources.displayMetrics.heightPixels
}

val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density
