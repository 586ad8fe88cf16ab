/*
 * Keeps a small pool of HTTPS entry routes for the in-app AI page. Each route arrives as a Base64
 * AES-GCM blob, which parse decrypts and checks. ensureRestored reloads the saved good and bad
 * routes once, and rebuild orders them as cached-good, then default. current picks the pinned
 * route first, otherwise it cycles through the candidates by index, and failed moves that index
 * on. deliver probes a new route under a Mutex and splices it into the pool if the probe succeeds.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// 商城 AI 入口的候选池：入口以加密形式下发，探测通过后缓存并排入候选。
object ShopAiRoute {

    private const val PREFS = "shop_ai_route"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val COOLDOWN_MS = 24 * 60 * 60 * 1000L

    /**
     * sealed keeps the trimmed encrypted form, so it can be saved and parsed again after a
     * restart.
     */
    data class Route(val sealed: String, val url: String, val source: String)

    // 密钥的两段，逐字节异或得到 AES 密钥。
    internal val A = byteArrayOf(-35, -125, 62, 127, -40, -125, -118, 108, 34, 1, 25, -44, 5, -81, 63, -64, 65, 88, 127, 14, 11, -91, -98, -127, -71, -91, -44, -78, -25, -15, -122, -89)
    internal val B = byteArrayOf(51, -94, 33, -81, 1, 26, 88, -28, -2, 102, -52, 62, 79, 30, 36, 113, -27, -89, 8, -118, -35, 57, 32, -64, -16, 43, 45, -53, -98, -84, -42, 57)

    // 内置默认入口，AES-GCM 加密；用本应用的密钥打不开时为空。
    private val defaultRoute = parse(
        "ZJN6W31eZe3artXxaQOMJS/0qIWkw98KiUvU5vyB09bV3Fjf+OnF1DuDZfOToXHflVy9zg1dv6lOEpoezaFHQ4iIktO030PVgcWAgpWLtUFZtV17KqBc8oxW1GZIdxdLY8TMhA==", "默认"
    )

    private val lock = Mutex()
    private var restored = false
    internal var inUse = false      // AI 页打开期间为 true
    var pinned: Route? = null      // 指定的入口，优先级最高
    var ok: Route? = null          // 最近一次探测通过的
    var bad: Route? = null         // 连不上的，冷却窗口内跳过
    var badAt: Long = 0
    var lastFailed: Route? = null
    private var candidates: List<Route> = emptyList()
    private var index = 0
    var failures = 0
    private val probed = HashSet<String>()  // 本次进程探测过的，不反复探

    /**
     * Returns null instead of throwing on blank, undecodable, undecryptable or ill-formed input,
     * so callers can use ?: or listOfNotNull.
     */
    private fun parse(sealed: String?, source: String): Route? {
        if (sealed.isNullOrBlank()) return null
        return try {
            val raw = Base64.decode(sealed.trim(), Base64.DEFAULT)
            // The layout is a 12-byte nonce followed by ciphertext ending in a 16-byte tag, so 28
            // bytes or fewer holds no ciphertext.
            if (raw.size <= 28) return null
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            // 密钥由 A、B 两段逐字节异或得到
            val key = ByteArray(32) { i -> (A[i].toInt() xor B[i].toInt()).toByte() }
            // The first 12 bytes are the nonce. A wrong key or an altered byte makes doFinal
            // throw, and the catch turns that into null.
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, raw, 0, 12),
            )
            val plain = cipher.doFinal(raw, 12, raw.size - 12).toString(Charsets.UTF_8)
            val url = JSONObject(plain).optString("url")
            val u = java.net.URI(url)
            // The URL must use https, have a host, have a path ending in "/" and carry no query or
            // fragment, because the probe appends "?a=0" directly.
            if (u.scheme != "https" || u.host.isNullOrEmpty() || !(u.rawPath ?: "").endsWith("/")
                || u.rawQuery != null || u.rawFragment != null
            ) return null
            Route(sealed.trim(), url, source)
        } catch (_: Exception) {
            null
        }
    }

    internal fun ensureRestored(context: Context) {
        if (restored) return
        // Set before reading, so a failed read is not retried. rebuild still runs, so candidates
        // exist even when the preferences throw.
        restored = true
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ok = parse(sp.getString("ok", null), "缓存")
            bad = parse(sp.getString("bad", null), "打不开")
            badAt = sp.getLong("bad_at", 0)
        } catch (_: Exception) {}
        rebuild()
    }

    private fun rebuild() {
        val list = ArrayList<Route>()
        // A default route with the same URL as ok is skipped. Resetting index and failures starts
        // a fresh round.
        for (r in listOfNotNull(ok, defaultRoute)) {
            if (list.none { it.url == r.url }) list.add(r)
        }
        candidates = list
        index = 0
        failures = 0
    }

    // 当前入口加载失败：记下它、取消指定并换到下一个候选；本轮候选都试过了返回 false。
    internal fun failed(): Boolean {
        // Example with two candidates: the first failure gives 1 < 2, which is true; the second
        // gives 2 < 2, which is false.
        lastFailed = current ?: return false
        pinned = null
        failures++
        index++
        return failures < candidates.size
    }

    val current: Route?
        get() {
            pinned?.let { return it }
            // Returning here when the pool is empty also avoids a modulo by zero below.
            if (candidates.isEmpty()) return defaultRoute
            // The modulo wraps the index, so after the last candidate the first one comes back.
            return candidates[index % candidates.size]
        }

    // 收下发的加密入口：解开、探测，通过后缓存为 ok 并排入候选。
    suspend fun deliver(context: Context, sealed: String?) {
        lock.withLock {
            if (sealed.isNullOrBlank()) return@withLock
            // ensureRestored, failed and current run outside the Mutex, so shared fields are
            // changed inside synchronized.
            synchronized(this) {
                ensureRestored(context)
            }
            val incoming = parse(sealed, "下发") ?: run {
                Analytics.trackAiRouteDeliver("解不开")
                return@withLock
            }
            val cur = ok ?: defaultRoute
            // probed.add is false for a URL already seen, so each URL is probed at most once per
            // process.
            if (incoming.url == cur?.url || !probed.add(incoming.url)) return@withLock
            // 冷却中的坏入口跳过
            if (bad?.url == incoming.url && badAt > 0 && System.currentTimeMillis() - badAt < COOLDOWN_MS) {
                Analytics.trackAiRouteDeliver("跳过")
                return@withLock
            }
            val reachable = runCatching {
                withContext(Dispatchers.IO) {
                    var conn: HttpURLConnection? = null
                    try {
                        val probeUri = java.net.URI(incoming.url)
                        // Redirects are not followed, so the probe can read the 3xx status and its
                        // Location header.
                        conn = (URL(incoming.url + "?a=0").openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = false
                            connectTimeout = 10_000
                            readTimeout = 10_000
                        }
                        val code = conn.responseCode
                        val loc = conn.getHeaderField("Location")
                        if (code !in 300..399 || loc == null) return@withContext false
                        val locUri = probeUri.resolve(loc)
                        // The redirect must resolve to the same scheme, host, port and path; only
                        // the query or fragment may differ.
                        if (locUri.scheme != probeUri.scheme
                            || locUri.host != probeUri.host
                            || locUri.port != probeUri.port
                            || locUri.path != probeUri.path
                        ) return@withContext false
                        val cookies = conn.headerFields.entries
                            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                            .flatMap { it.value }
                        // The route is reachable only if some Set-Cookie value starts with
                        // ai_reauth=.
                        cookies.any { it.trimStart().startsWith("ai_reauth=") }
                    } catch (e: Exception) {
                        android.util.Log.w("ShopAiRoute", "probe failed: ${e.message}")
                        false
                    } finally {
                        conn?.disconnect()
                    }
                }
            }.getOrDefault(false)
            // Only one bad route and its time are kept, so this replaces any earlier one.
            if (!reachable) {
                Analytics.trackAiRouteDeliver("探测失败")
                synchronized(this) {
                    bad = incoming
                    badAt = System.currentTimeMillis()
                    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("bad", incoming.sealed).putLong("bad_at", badAt).apply()
                }
                return@withLock
            }
            Analytics.trackAiRouteDeliver("探测通过")
            synchronized(this) {
                ok = incoming
                val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                sp.edit().putString("ok", incoming.sealed).apply()
                // 没在用入口就整套重建；正在用就把当前入口放在队头、索引归零，新入口排在其后。
                if (!inUse) {
                    rebuild()
                } else if (pinned == null) {
                    // The route on screen stays at index 0, the new route comes next, then the
                    // other candidates without duplicate URLs. failures is not reset.
                    val list = listOfNotNull(current).toMutableList()
                    for (r in listOf(incoming) + candidates) {
                        if (list.none { it.url == r.url }) list.add(r)
                    }
                    candidates = list
                    index = 0
                }
            }
        }
    }
}
