package com.calvarel.shuru

/** analyze 服务端。 */
object AnalyzeApi {
    /** 请求带的令牌：设置里的 [Prefs.analyzeToken]。 */
    fun token(prefs: Prefs): String = prefs.analyzeToken
}
