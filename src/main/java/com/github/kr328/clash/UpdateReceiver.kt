/*
 * Opens the install screen when a download finishes, but only for the download id saved in the
 * "updater" preferences. It passes on that id and the saved version.
 */
package com.github.kr328.clash

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val saved = context.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("download_id", -1)
        // -1 means the extra or the saved id is missing. Any other download id is ignored.
        if (downloadId == -1L || downloadId != saved) return
        val version = context.getSharedPreferences("updater", Context.MODE_PRIVATE).getString("latest_version", "") ?: ""
        Log.d("UpdateReceiver", "Download $downloadId complete (v$version), launching install UI")
        context.startActivity(
            Intent(context, InstallUpdateActivity::class.java)
                .putExtra("download_id", downloadId)
                .putExtra("version", version)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
