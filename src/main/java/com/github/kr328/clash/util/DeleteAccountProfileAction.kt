/*
 * Deletes each profile named after the account profile string resource, plus the profile whose
 * UUID is parsed from uuidStr, trying each UUID once.
 */
package com.github.kr328.clash.util

import android.content.Context
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.metacubex.clash.alpha.R
import java.util.UUID

internal suspend fun IProfileManager.deleteAccountProfileAction(
    context: Context,
    uuidStr: String?,
) {
    val accountName = context.getString(R.string.account_profile_name)
    // A null or unparsable uuidStr gives null, so only profiles matched by name are deleted.
    val desired = uuidStr?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    val profiles = queryAll()
    val uuids = buildList {
        addAll(profiles.filter { it.name == accountName }.map { it.uuid })
        if (desired != null) add(desired)
    }.toSet().toList()

    // A failed delete does not stop the remaining ones
    for (u in uuids) {
        runCatching { delete(u) }
    }
}
