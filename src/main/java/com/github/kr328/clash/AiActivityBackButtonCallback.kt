package com.github.kr328.clash

import android.view.View
import android.webkit.ValueCallback

class AiActivityBackButtonCallback(private val activity: AiActivity) : ValueCallback<String?> {
    override fun onReceiveValue(s: String?) {
        // The callback may arrive after the activity is gone, and touching views then is skipped.
        if (!activity.isDestroyed) {
            // The page got its own back button, so the native top bar is hidden
            val injected = s?.replace("\"", "") == "ok"
            activity.topBar.visibility = if (injected) View.GONE else View.VISIBLE
        }
    }
}
