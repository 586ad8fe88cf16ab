package com.github.kr328.clash.util

import android.net.Uri
import android.util.Log
import com.github.kr328.clash.common.Global
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Races the configured hosts (the string array api_hosts) for the version config; the first host
 * that answers wins and serves the API until the next race.
 */
object DomainResolver {
    private const val VERSIONS_PATH = "/cdn/aliyun/versions.json"
    private const val RACE_TIMEOUT_MS = 15_000L

    class RaceResult(@JvmField val base: String, @JvmField val data: JSONObject)

    @JvmField
    @Volatile
    var cached: RaceResult? = null

    /** Host (with port) of the last winner, empty until a race is won. */
    @Volatile
    var lastWinnerHost: String = ""

    /**
     * Read afresh on each access, with trailing slashes stripped so paths append directly. An
     * empty array makes getFallbackBase throw NoSuchElementException.
     */
    private val hosts: List<String>
        get() = Global.application.resources.getStringArray(R.array.api_hosts).map { it.trimEnd('/') }

    /**
     * The first configured host serves until a race has been won.
     */
    @JvmStatic
    fun getFallbackBase(): String = hosts.first()

    @JvmStatic
    fun getFallbackHost(): String = Uri.parse(getFallbackBase()).encodedAuthority ?: ""

    /** Asks every host at once; null when none answers with a config in time. */
    suspend fun fetchVersionsRace(): RaceResult? {
        val candidates = hosts
        val winner = CompletableDeferred<RaceResult?>()
        // Counts failed hosts so that, once all have failed, the race ends with null instead of
        // waiting out the timeout. With no hosts nothing completes winner, and the call waits the
        // full 15 s.
        val failed = AtomicInteger()
        // The requests block in IO, so they run outside the caller's scope: the first answer wins
        // without waiting for slower hosts, which are left to finish on their own.
        val race = CoroutineScope(Dispatchers.IO)
        candidates.forEach { base ->
            race.launch {
                val data = runCatching { Updater.get(base + VERSIONS_PATH, null) }
                    .onFailure { Log.w("DomainResolver", "$base failed: ${it.message}") }
                    .getOrNull()
                // complete is a no-op once winner is completed, so only the first host to answer
                // is kept.
                if (data != null) winner.complete(RaceResult(base, data))
                else if (failed.incrementAndGet() == candidates.size) winner.complete(null)
            }
        }
        // After 15 s without a winner the result is null. The race scope is cancelled either way,
        // and a lost race leaves the previous cached value in place.
        val result = withTimeoutOrNull(RACE_TIMEOUT_MS) { winner.await() }
            .also { race.cancel() } ?: return null
        cached = result
        lastWinnerHost = Uri.parse(result.base).encodedAuthority ?: ""
        return result
    }

    /**
     * The token is URL-encoded so that characters like & or = cannot break the query; for example,
     * "a b" becomes "a%20b".
     */
    fun buildSubscribeUrl(token: String): String =
        (cached?.base ?: getFallbackBase()) + "/api/v1/client/subscribe?token=" + Uri.encode(token)
}
