// Stand-in for the Matomo Android SDK (org.matomo.sdk): one hit as its query parameters.
package org.matomo.sdk

class TrackMe(from: TrackMe? = null) {
    val values: MutableMap<String, String> = LinkedHashMap(from?.values ?: emptyMap())

    fun set(key: String, value: String?): TrackMe = apply {
        if (value == null) values.remove(key) else values[key] = value
    }

    fun get(key: String): String? = values[key]

    override fun toString(): String = values.toString()
}
