// Stand-in for MobSDK, which no registry serves: it only keeps the user's privacy grant.
package com.mob

object MobSDK {

    var isPolicyGranted = false

    fun submitPolicyGrantResult(granted: Boolean, callback: Any?) {
        isPolicyGranted = granted
    }
}
