// Stand-in for the Matomo Android SDK (org.matomo.sdk), which no registry here serves.
// Only the members the app calls; hits are kept in memory by the Tracker instead of being sent.
package org.matomo.sdk

import android.content.Context

class Matomo private constructor(val context: Context) {
    companion object {
        private var instance: Matomo? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Matomo =
            instance ?: Matomo(context.applicationContext).also { instance = it }
    }
}
