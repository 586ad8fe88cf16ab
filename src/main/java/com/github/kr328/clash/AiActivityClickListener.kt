/*
 * Handles taps on AiActivity views by kind: kind 0 logs an analytics event and calls
 * retryNow(false), and every other kind finishes the activity.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.util.Analytics

class AiActivityClickListener(private val activity: AiActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                Analytics.event("Ai", "\u91cd\u8bd5", null)
                activity.retryNow(false)
            }

            else -> {
                activity.finish()
            }
        }
    }
}
