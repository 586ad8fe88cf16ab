/*
 * Covers the update install flow: the download-complete receiver starts InstallUpdateActivity only
 * for the id saved in the updater prefs, and the prompt then installs, sends the user to grant
 * install permission, or closes. Buttons are clicked on the latest shown dialog, then the main
 * looper is idled so the handlers' work runs.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.github.metacubex.clash.alpha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun click(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun prompt(version: String): Activity =
        Robolectric.buildActivity(InstallUpdateActivity::class.java, Intent().putExtra("version", version)).setup().get()

    @Test
    fun receiverOpensPromptOnlyForSavedId() {
        app.getSharedPreferences("updater", 0).edit().putLong("download_id", 7).putString("latest_version", "9.0").commit()
        for (id in listOf(8L, 7L)) {
            // Two broadcasts go out, a foreign id 8 and the saved id 7; only the second may start
            // the prompt.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(InstallUpdateActivity::class.java.name, started.component?.className)
        assertEquals(7L, started.getLongExtra("download_id", -1))
        assertEquals("9.0", started.getStringExtra("version"))
        // No second start shows that id 8 was ignored.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun installPaths() {
        // No permission: the settings path, and on return with the file present the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val a = prompt("9.0")
        click(DialogInterface.BUTTON_POSITIVE)
        // Two positive clicks, on the prompt and on the dialog it opens, reach the settings
        // screen.
        click(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The APK is looked for as cmfa-update-<version>.apk in the app's external Downloads
        // folder.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cmfa-update-9.0.apk").writeText("apk")
        // Even a cancelled result leads on to the installer here, because permission and file are
        // both in place when the screen comes back.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content URI under the app's updater.provider authority, with read
        // permission granted, not a file path.
        assertEquals("content://${app.packageName}.updater.provider/downloads/cmfa-update-9.0.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(a.isFinishing)

        // Missing file: a toast, closed.
        val b = prompt("8.0")
        // Permission is still granted from the first case, so one click reaches the file check,
        // and 8.0 has no file.
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.update_file_missing), ShadowToast.getTextOfLatestToast())
        assertTrue(b.isFinishing)

        // Cancel closes.
        val c = prompt("9.0")
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(c.isFinishing)
    }
}
