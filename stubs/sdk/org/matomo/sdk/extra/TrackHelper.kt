// Stand-in for the Matomo Android SDK (org.matomo.sdk.extra): builds a hit and hands it to a Tracker.
package org.matomo.sdk.extra

import org.matomo.sdk.TrackMe
import org.matomo.sdk.Tracker

class TrackHelper private constructor() {
    private val base = TrackMe()

    companion object {
        @JvmStatic
        fun track(): TrackHelper = TrackHelper()
    }

    fun dimension(id: Int, value: String?): TrackHelper = apply { base.set("dimension$id", value) }

    fun event(category: String, action: String): EventBuilder = EventBuilder(TrackMe(base).set("e_c", category).set("e_a", action))

    class EventBuilder(private val hit: TrackMe) {
        fun name(name: String): EventBuilder = apply { hit.set("e_n", name) }

        fun with(tracker: Tracker) = tracker.track(hit)
    }
}
