/*
 * Tests how ShopAiRoute takes sealed routes. sealRoute builds the sealed form that the code under
 * test opens. resetAiRoute clears the process-wide state through reflection and public fields.
 * lastEvent reads the last analytics action, whose text after a fixed marker names the outcome.
 * One test lets the server deliver a route at start and waits for it to be cached; the other feeds
 * deliver routes that cannot be opened, cannot be reached, or are cooling.
 */
package com.github.kr328.clash.util

import org.robolectric.RuntimeEnvironment
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import android.os.Looper
import com.github.kr328.clash.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Seals a route the way the server does (AES-GCM, key A xor B). */
fun sealRoute(url: String): String {
    val key = ByteArray(32) { (ShopAiRoute.A[it].toInt() xor ShopAiRoute.B[it].toInt()).toByte() }
    // A new 12-byte IV for each seal. It is put before the ciphertext, to which GCM appends its
    // 128-bit tag, and the whole is Base64-encoded.
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    return java.util.Base64.getEncoder().encodeToString(iv + c.doFinal(JSONObject().put("url", url).toString().toByteArray()))
}

/** The route pool is process-wide: forget what earlier tests left in it. */
fun resetAiRoute() {
    // restored and inUse are private, so reflection resets them; the probed set is cleared in
    // place.
    for (f in listOf("restored", "inUse")) ShopAiRoute::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(ShopAiRoute, false)
    (ShopAiRoute::class.java.getDeclaredField("probed").apply { isAccessible = true }.get(ShopAiRoute) as HashSet<*>).clear()
    ShopAiRoute.pinned = null; ShopAiRoute.ok = null; ShopAiRoute.bad = null; ShopAiRoute.lastFailed = null; ShopAiRoute.badAt = 0
}

fun lastEvent(): String? = Analytics.tracker!!.tracked.last().get("e_a")

@RunWith(RobolectricTestRunner::class)
class ShopAiRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartDeliversProbedRouteAndCachesIt() {
        resetAiRoute()
        val server = StandInServer.start()
        try {
            val prefs = app.getSharedPreferences("shop_ai_route", 0)
            val end = System.currentTimeMillis() + 10_000
            // Waits up to 10 seconds for the route to be saved under ok.
            while (prefs.getString("ok", null) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals("https://localhost:18781/ai/", ShopAiRoute.current?.url)
            // The cached value is the sealed text, not the plain URL.
            assertEquals(ShopAiRoute.current?.sealed, prefs.getString("ok", null))
            assertEquals("探测通过", lastEvent()!!.substringAfter("下发"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun deliveryRefusedWhenUnopenedUnreachableOrCooling() = runBlocking {
        resetAiRoute()
        // A string that is not sealed, a sealed plain-http URL and a sealed URL with a path and
        // query all end in the same event.
        for (bad in listOf("not sealed", sealRoute("http://a.test/"), sealRoute("https://a.test/x/?q=1"))) {
            ShopAiRoute.deliver(app, bad)
            assertEquals("解不开", lastEvent()!!.substringAfter("下发"))
        }
        // Port 1 on loopback cannot be reached, so the probe fails.
        ShopAiRoute.deliver(app, sealRoute("https://127.0.0.1:1/ai/"))
        assertEquals("探测失败", lastEvent()!!.substringAfter("下发"))
        val cooling = sealRoute("https://cooling.test/ai/")
        // The route is stored as bad at the current time. The reset that follows clears only
        // memory, so the cooling must come from the preferences.
        app.getSharedPreferences("shop_ai_route", 0).edit().putString("bad", cooling)
            .putLong("bad_at", System.currentTimeMillis()).commit()
        resetAiRoute()
        ShopAiRoute.deliver(app, cooling)
        assertEquals("跳过", lastEvent()!!.substringAfter("下发"))
        // A skipped route does not become current.
        assertNull(ShopAiRoute.current)
    }
}
