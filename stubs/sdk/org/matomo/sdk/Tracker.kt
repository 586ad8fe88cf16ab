// Stand-in for the Matomo Android SDK (org.matomo.sdk): keeps every hit it is given (tracked)
// instead of sending it to apiUrl, so a run can read the events.
package org.matomo.sdk

class Tracker(val apiUrl: String, val applicationBaseUrl: String) {
    fun interface Callback {
        fun onTrack(trackMe: TrackMe): TrackMe?
    }

    private var dispatchInterval = 120_000L
    private var userId: String? = null
    private val callbacks = mutableListOf<Callback>()
    val tracked: MutableList<TrackMe> = java.util.Collections.synchronizedList(mutableListOf())

    fun setDispatchInterval(ms: Long): Tracker = apply { dispatchInterval = ms }

    fun getDispatchInterval(): Long = dispatchInterval

    fun setUserId(id: String?): Tracker = apply { userId = id }

    fun getUserId(): String? = userId

    fun addTrackingCallback(callback: Callback) {
        callbacks += callback
    }

    /** A callback that answers null drops the hit. */
    fun track(trackMe: TrackMe) {
        var hit: TrackMe? = TrackMe(trackMe).set("uid", userId).set("url", applicationBaseUrl)
        for (callback in callbacks) hit = hit?.let { callback.onTrack(it) }
        hit?.let { tracked += it }
    }
}
