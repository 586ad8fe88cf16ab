package com.github.kr328.clash

import android.webkit.JavascriptInterface

class AiActivityBridge(private val activity: AiActivity) {
    @JavascriptInterface
    fun postMessage(json: String?) {
        // Null or empty messages are dropped before any posting to the main thread.
        if (!json.isNullOrEmpty()) {
            // Called on a binder thread; handle the message on the main thread
            activity.handler.post {
                activity.handleBridgeMessage(json)
            }
        }
    }
}
