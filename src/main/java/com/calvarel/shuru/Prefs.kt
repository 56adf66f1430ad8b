/*
 * Wraps one private SharedPreferences file and exposes three settings. The getters fall back to
 * build-time defaults, or to an empty token, when nothing is stored, and the setters write
 * asynchronously through apply().
 */
package com.calvarel.shuru

import android.content.Context
import android.content.SharedPreferences

/** 应用设置（SharedPreferences）。 */
class Prefs(ctx: Context) {
    /**
     * Every property reads and writes this one file, so separate Prefs instances over the same
     * context see the same values.
     */
    private val sp: SharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** 用户的云端增强开关。 */
    var imeCloud: Boolean
        get() = sp.getBoolean(KEY_IME_CLOUD, BuildConfig.CLOUD_ENABLED)
        set(v) = sp.edit().putBoolean(KEY_IME_CLOUD, v).apply()

    /** analyze 服务端的根地址。 */
    var analyzeBase: String
        get() = sp.getString(KEY_ANALYZE_BASE, null) ?: BuildConfig.ANALYZE_BASE
        set(v) = sp.edit().putString(KEY_ANALYZE_BASE, v).apply()

    /** analyze 服务端的令牌。 */
    var analyzeToken: String
        get() = sp.getString(KEY_ANALYZE_TOKEN, null) ?: ""
        set(v) = sp.edit().putString(KEY_ANALYZE_TOKEN, v).apply()

    companion object {
        private const val FILE_NAME = "prefs"
        private const val KEY_IME_CLOUD = "ime_cloud"
        private const val KEY_ANALYZE_BASE = "analyze_base"
        private const val KEY_ANALYZE_TOKEN = "analyze_token"
    }
}
