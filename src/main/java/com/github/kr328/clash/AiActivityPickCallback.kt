/*
 * Receives the URIs returned by a picker for AiActivity and hands them on in the activity's
 * lifecycle coroutine scope: kind 0 goes to attachImages, and any other kind goes to attachFiles
 * with a byte limit.
 */
package com.github.kr328.clash

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AiActivityPickCallback(private val activity: AiActivity, private val kind: Int) :
    ActivityResultCallback<List<Uri>> {
    override fun onActivityResult(list: List<Uri>) {
        when (kind) {
            0 -> {
                // An empty list means nothing was chosen, so only the picking flag is cleared and
                // nothing is launched.
                if (list.isEmpty()) {
                    activity.picking = false
                } else {
                    activity.lifecycleScope.launch {
                        activity.attachImages(list)
                    }
                }
            }

            else -> {
                if (list.isEmpty()) {
                    activity.picking = false
                } else {
                    // Size limit is configured in megabytes
                    val maxBytes = 1048576L * activity.pendingFilesMaxMB
                    activity.lifecycleScope.launch {
                        activity.attachFiles(list, maxBytes)
                    }
                }
            }
        }
    }
}
