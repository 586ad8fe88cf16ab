package com.github.kr328.clash

import android.app.Application
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ShopAiRoute
import com.github.kr328.clash.util.ShopState
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.launch

class MainApplication : Application() {
    /** The app's profile store, handed out by withProfile. */
    lateinit var profileManager: ProfileManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Global.init runs first, so Global.application is set before anything below runs.
        Global.init(this)
        profileManager = ProfileManager(this)
        ShopState.notifyStateChanged()

        Analytics.app = this
        Analytics.appName = getString(R.string.app_name)
        // A null versionName becomes an empty string, and that is also the version that
        // checkUpdate receives.
        Analytics.appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        Analytics.buildTracker()

        // Once per start: the update check (download when forced or reminded) and the AI route
        // that comes with the same config.
        Global.launch {
            val result = Updater.checkUpdate(Analytics.appVersion)
            // The AI route is delivered whatever the update type is. Only types 1 and 2 with
            // non-null info start a download.
            ShopAiRoute.deliver(this@MainApplication, result.aiRoute)
            val info = result.info
            if (info != null && (result.type == 1 || result.type == 2)) {
                Updater.startDownload(info, this@MainApplication)
            }
        }
    }
}
