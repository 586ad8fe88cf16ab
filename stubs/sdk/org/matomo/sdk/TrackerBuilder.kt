// Stand-in for the Matomo Android SDK (org.matomo.sdk).
package org.matomo.sdk

class TrackerBuilder(private val apiUrl: String) {
    private var applicationBaseUrl = ""

    fun setApplicationBaseUrl(url: String): TrackerBuilder = apply { applicationBaseUrl = url }

    /**
     * The stub ignores matomo, unlike the SDK, whose Tracker keeps it.
     */
    fun build(matomo: Matomo): Tracker = Tracker(apiUrl, applicationBaseUrl)
}
