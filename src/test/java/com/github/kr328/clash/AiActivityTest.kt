/*
 * Exercises AiActivity's WebView screen: which route it loads from the sealed value in the
 * shop_ai_route prefs, how a probe answer or a silent page moves it between routes, and what the
 * JavaScript bridge does with picker and back messages. ShopAiRoute keeps the current, pinned and
 * lastFailed routes in shared state, so each test calls resetAiRoute first. Timeouts pass only
 * when a test advances the main looper's clock.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ShopAiRoute
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.resetAiRoute
import com.github.kr328.clash.util.sealRoute
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AiActivityTest {
    private fun idleUntil(done: () -> Boolean) {
        // Unlike a failing wait, this returns quietly after 5 s and leaves the check to the
        // assertion after it.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun opensOnCachedRouteAndProbeOkHidesCoverAndPinsRoute() {
        resetAiRoute()
        val url = "https://ai.test/chat/"
        // The route is stored sealed, the form in which the app reads it back.
        RuntimeEnvironment.getApplication().getSharedPreferences("shop_ai_route", 0).edit()
            .putString("ok", sealRoute(url)).commit()
        val a = Robolectric.buildActivity(AiActivity::class.java).setup().get()
        val web = shadowOf(a.web)
        assertEquals(url, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, a.cover.visibility)
        web.webViewClient.onPageFinished(a.web, url)
        // The probe's answer arrives as JSON, so the string ok comes with its quotes.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        // Advancing a second lets any delayed step after the probe run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.cover.visibility)
        assertEquals(url, ShopAiRoute.pinned?.url)
        // The last script evaluated also sets __aiAppLang.
        assertTrue(web.lastEvaluatedJavascript.contains("__aiAppLang"))
    }

    @Test
    fun routeDeliveredWhileOpenComesNextWatchdogMovesOnThenOffersRetry() {
        resetAiRoute()
        val server = StandInServer.start()
        try {
            val r1 = "https://localhost:18781/ai/"
            val r2 = "https://localhost:18781/ai2/"
            RuntimeEnvironment.getApplication().getSharedPreferences("shop_ai_route", 0).edit()
                .putString("ok", sealRoute(r1)).commit()
            val a = Robolectric.buildActivity(AiActivity::class.java).setup().get()
            server.admin("config:ai_route=$r2")
            runBlocking { ShopAiRoute.deliver(a, Updater.checkUpdate(Analytics.appVersion).aiRoute) }
            // A route delivered while a page is open does not replace the current one at once.
            assertEquals(r1, ShopAiRoute.current?.url)
            val looper = shadowOf(Looper.getMainLooper())
            // With no probe answer, 21 s of looper time passes the watchdog, which loads the
            // delivered route and keeps retry hidden.
            looper.idleFor(Duration.ofSeconds(21))
            assertEquals(r2, shadowOf(a.web).lastLoadedUrl)
            assertEquals(View.GONE, a.retry.visibility)
            looper.idleFor(Duration.ofSeconds(21))
            // A second silent timeout shows retry and records r2 as failed.
            assertEquals(View.VISIBLE, a.retry.visibility)
            assertEquals(r2, ShopAiRoute.lastFailed?.url)
            a.retry.performClick()
            assertEquals(r1, shadowOf(a.web).lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun bridgePicksAttachesRefusesOversizeAndCloses() {
        resetAiRoute()
        val a = Robolectric.buildActivity(AiActivity::class.java).setup().get()
        // no route at all: the cover offers retry
        assertEquals(View.VISIBLE, a.retry.visibility)
        fun pick(message: String, file: File) {
            // Each pick posts a bridge message, lets the picker start, answers it with the file's
            // URI and waits until the activity leaves its picking state.
            AiActivityBridge(a).postMessage(message)
            shadowOf(Looper.getMainLooper()).idle()
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idleUntil { !a.picking }
        }
        val img = File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        pick("{\"type\":\"pickImages\"}", img)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("__aiAttachImages([{\"name\":\"${img.name}\""))
        // 1,100,000 bytes is over a 1 MB cap whether a MB counts 1,000,000 or 1,048,576 bytes, so
        // the file is refused with a toast naming it and nothing is attached.
        val big = File.createTempFile("big", ".bin").apply { writeBytes(ByteArray(1_100_000)) }
        pick("{\"type\":\"pickFiles\",\"maxMB\":1}", big)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(big.name))
        assertTrue(!shadowOf(a.web).lastEvaluatedJavascript.contains("__aiAttachFiles"))
        // appBack closes the screen.
        AiActivityBridge(a).postMessage("{\"type\":\"appBack\"}")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
