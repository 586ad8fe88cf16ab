/*
 * Sends app usage events to a Matomo server through one shared tracker held in this object. `app`
 * must be set before `buildTracker`, which otherwise does nothing. Each event call logs and
 * returns when no tracker exists yet. A uid passed to `setUser` before the build is kept in
 * `currentUid` and applied when the tracker is created.
 */
package com.github.kr328.clash.util

import android.os.Build
import android.util.Log
import com.github.kr328.clash.MainApplication
import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

object Analytics {
    @JvmField
    var tracker: Tracker? = null
    @JvmField
    var app: MainApplication? = null
    @JvmField
    var currentUid: String? = null

    @JvmField
    val osDimension: String = "Android ${Build.VERSION.RELEASE}"
    @JvmField
    var appVersion: String = ""
    @JvmField
    var appName: String = ""

    fun buildTracker(
        serverUrl: String = "https://${DomainResolver.getFallbackHost()}/matomo.php",
        applicationBaseUrl: String = "app://cmfa",
    ) {
        // Returns silently when `app` is null, leaving any existing tracker unchanged.
        val application = app ?: return
        val tracker = TrackerBuilder(serverUrl).apply {
            setApplicationBaseUrl(applicationBaseUrl)
        }.build(Matomo.getInstance(application)).apply {
            // Send every hit right away instead of batching.
            setDispatchInterval(0)
            setUserId(currentUid)
            // The callback returns each hit unchanged, so no hit is altered or dropped.
            addTrackingCallback { it }
        }
        this.tracker = tracker
    }

    @JvmStatic
    @JvmOverloads
    fun event(category: String, action: String, name: String? = null) {
        val tracker = tracker
        if (tracker == null) {
            Log.w("Analytics", "tracker 未初始化，跳过事件：$category/$action")
            return
        }
        // The category and action are both prefixed with `appName`; for example, appName "X",
        // category "Ai" and action "a" give "X_Ai" and "X_Ai_a".
        val eventCategory = "${appName}_$category"
        val eventAction = "${appName}_${category}_$action"

        Log.d("Analytics", "事件：$eventCategory / $eventAction${name?.let { " / $it" } ?: ""}")

        TrackHelper.track()
            .dimension(1, "${appName}/$appVersion")
            .dimension(3, osDimension)
            .event(eventCategory, eventAction)
            .apply { if (name != null) name(name) }
            .with(tracker)
    }

    fun setUser(uid: String?) {
        // Surrounding whitespace is trimmed, and a blank or null uid becomes null, which clears
        // the user id on an existing tracker.
        currentUid = uid?.trim()?.takeIf { it.isNotEmpty() }
        tracker?.setUserId(currentUid)
        Log.d("Analytics", "Matomo uid = $currentUid")
    }

    /**
     * Unlike `event`, this also sets dimension 2 and the event name to the host, and appends the
     * host to the action.
     */
    fun trackProfileImport(urlHost: String) {
        val tracker = tracker
        if (tracker == null) {
            Log.w("Analytics", "tracker 未初始化，跳过事件：配置/导入配置")
            return
        }
        val eventCategory = "${appName}_配置"
        val eventAction = "${appName}_配置_导入配置-$urlHost"

        Log.d("Analytics", "事件：$eventCategory / $eventAction  dim2=$urlHost")

        TrackHelper.track()
            .dimension(1, "${appName}/$appVersion")
            .dimension(2, urlHost)
            .dimension(3, osDimension)
            .event(eventCategory, eventAction)
            .name(urlHost)
            .with(tracker)
    }

    fun trackAiRouteDeliver(clientName: String) {
        event("Ai", "地址-下发$clientName")
    }

    fun trackSettingsGeoImport(clientName: String) {
        event("Meta功能设置", "导入Geo数据库-$clientName")
    }
}
