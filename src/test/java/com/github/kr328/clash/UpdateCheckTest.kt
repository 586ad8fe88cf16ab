package com.github.kr328.clash

import android.app.DownloadManager
import android.os.Looper
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.DomainResolver
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update check that MainApplication starts, against the stand-in's version config. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("updater", 0)
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer.start()
        DomainResolver.cached = null
    }

    @After
    fun stop() = server.stop()

    // The check that onCreate launched runs once the main looper turns; wait for it to end (the
    // app scope may hold stale children of earlier tests' starts).
    private fun appStart(): DownloadManager {
        val end = System.currentTimeMillis() + 30_000
        // The app job's children are counted before the looper runs. The loop ends once fewer
        // remain, which means the check has finished, or after 30 seconds.
        val running = Global.coroutineContext.job.children.count()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (Global.coroutineContext.job.children.count() >= running && System.currentTimeMillis() < end)
        return app.getSystemService(DownloadManager::class.java)
    }

    @Test
    fun belowMinimumDownloadsAndSavesIdAndVersion() {
        server.admin("config:latest=2.12.0")
        // Setting the minimum equal to the latest version sends the check down the download path.
        server.admin("config:minimum=2.12.0")
        val dm = appStart()
        val id = prefs.getLong("download_id", -1)
        assertEquals("2.12.0", prefs.getString("latest_version", null))
        val request = shadowOf(shadowOf(dm).getRequest(id))
        // Only the part before android_ is compared, so the rest of the file name is not checked.
        assertEquals("http://localhost:18780/download/cmfa-2.12.0-", request.uri.toString().substringBefore("android_"))
        // The APK is saved under a name built from the version.
        assertEquals("cmfa-update-2.12.0.apk", request.destination.lastPathSegment)
    }

    @Test
    fun upToDateDownloadsNothing() {
        val dm = appStart()
        assertEquals(0, shadowOf(dm).requestCount)
        assertFalse(prefs.contains("download_id"))
    }
}
