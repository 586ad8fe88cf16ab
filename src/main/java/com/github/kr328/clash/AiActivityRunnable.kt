/*
 * Runs AiActivity actions by kind: 0 hides the cover, 1 fails the load, 2 reloads only when idle
 * and not destroyed, and any other kind calls retryNow(true).
 */
package com.github.kr328.clash

import android.view.View

class AiActivityRunnable(private val activity: AiActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.cover.visibility = View.GONE
            }

            1 -> {
                activity.fail()
            }

            2 -> {
                if (!activity.loading && !activity.isDestroyed) {
                    // A queued retry is removed first so it cannot start a second load.
                    activity.handler.removeCallbacks(activity.retryRunnable)
                    activity.load(false)
                }
            }

            else -> {
                activity.retryNow(true)
            }
        }
    }
}
