/*
 * Sends one event and checks the tracker's last hit: category and action carry the app-name
 * prefix, the name passes through unchanged, dimension1 holds the app name and version, and uid
 * holds the set user. A blank user id clears it.
 */
package com.github.kr328.clash.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun eventReachesTrackerWithPrefixesAndDimensions() {
        Analytics.setUser("42")
        Analytics.event("商城", "打开Ai", "n")
        val hit = Analytics.tracker!!.tracked.last()
        val name = Analytics.appName
        assertEquals("${name}_商城", hit.get("e_c"))
        assertEquals("${name}_商城_打开Ai", hit.get("e_a"))
        assertEquals("n", hit.get("e_n"))
        assertEquals("$name/2.11.26", hit.get("dimension1"))
        assertEquals("42", hit.get("uid"))

        Analytics.setUser("  ")
        assertNull(Analytics.tracker!!.getUserId())
    }
}
