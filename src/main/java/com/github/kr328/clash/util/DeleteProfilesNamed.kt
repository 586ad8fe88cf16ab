package com.github.kr328.clash.util

internal suspend fun com.github.kr328.clash.service.remote.IProfileManager.deleteProfilesNamed(profileName: String) {
    val targets = queryAll().filter { it.name == profileName }
    for (p in targets) {
        // A failed delete does not stop the remaining ones.
        runCatching { delete(p.uuid) }
    }
}
