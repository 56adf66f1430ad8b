/*
 * Answers whether the active network offers internet capability, returning false whenever the
 * connectivity service or the network's capabilities cannot be obtained.
 */
package com.calvarel.shuru

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 联网状态。 */
object Cloud {
    /** 当前活动网络能否上网。 */
    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
