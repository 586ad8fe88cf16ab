package com.github.kr328.clash.util

import com.github.kr328.clash.common.log.Log
import java.util.UUID

internal suspend fun dedupeManagedProfiles(profileName: String, keep: UUID) = withProfile {
    // Matching is by exact name, and the profile with UUID keep is never deleted even when its
    // name matches.
    val duplicates = queryAll().filter { it.name == profileName && it.uuid != keep }
    // Returning early keeps the log line out when nothing is removed.
    if (duplicates.isEmpty()) return@withProfile
    Log.i("AccountProfileHelper: removing ${duplicates.size} duplicate managed profile(s)")
    // A failed delete is ignored so the remaining duplicates are still removed
    duplicates.forEach { runCatching { delete(it.uuid) } }
}
