/*
 * Reads the installed package's own data from the package manager: the channel from manifest
 * meta-data, which is null when absent, and the version code.
 */
package com.gl.doutu.utils

import android.content.Context
import android.content.pm.PackageManager

object MobileOS {

    /** The channel in the manifest's UMENG_CHANNEL meta-data, which Umeng reports too. */
    fun getChannelName(context: Context): String? =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString("UMENG_CHANNEL")

    fun getVersionCode(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
