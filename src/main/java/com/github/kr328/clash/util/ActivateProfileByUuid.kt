package com.github.kr328.clash.util

internal suspend fun com.github.kr328.clash.service.remote.IProfileManager.activateProfileByUuid(uuid: java.util.UUID) {
    val p = queryByUUID(uuid) ?: return
    // Only an imported, inactive profile is switched; an unknown UUID is ignored.
    if (p.imported && !p.active) {
        setActive(p)
    }
}
