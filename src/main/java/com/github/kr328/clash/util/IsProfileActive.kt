package com.github.kr328.clash.util

internal suspend fun com.github.kr328.clash.service.remote.IProfileManager.isProfileActive(uuid: java.util.UUID): Boolean {
    // An unknown UUID counts as inactive rather than failing.
    return queryByUUID(uuid)?.active == true
}
